/*
 * Declares what a robot connection offers: identity, default language, voice and pose, connecting
 * and readiness, speech, LEDs and camera. It also covers playback of poses, sequences, moves,
 * sounds, audio and animations, listing and transferring files, raw Urbi commands, and system
 * volume. connect and disconnect are the only methods that declare checked exceptions; the
 * remaining actions report their outcome as a boolean.
 */
package de.peltezo.tools.reetirest.reetirestserver.reeti;

import de.peltezo.tools.reetirest.animation.Animation;
import de.peltezo.tools.reetirest.common.Pose;
import de.peltezo.tools.reetirest.reetirestserver.Camera;
import de.peltezo.tools.reetirest.reetirestserver.ReetiLedIndex;

import java.io.File;

import org.json.JSONArray;

public interface IReeti {
    String getRname();

    String getIp();

    void setDefLang(String lang);

    String getDefLang();

    void setDefVoice(String voice);

    String getDefVoice();

    Pose getDefPose();

    boolean connect() throws Exception;

    boolean disconnect() throws Exception;

    boolean isReady();

    /**
     * Boxed lipSync may be null.
     */
    boolean say(String lang, String voice, float volume, String text, Boolean lipSync);

    /**
     * Color channels and intensity are passed as floats per LED.
     */
    boolean ledColor(ReetiLedIndex index, float red, float green, float blue, float intensity);

    boolean takePicture(Camera camera, String fileName);

    boolean neutralPosition();

    boolean playPose(String file);

    boolean playSequence(String file);

    boolean playMove(String file);

    byte[] getPicture(String file);

    JSONArray getPoses();

    JSONArray getSequences();

    JSONArray getMoves();

    JSONArray getFiles(String path);

    byte[] getFile(String path);

    boolean sendUrbiCommand(String command);

    boolean sendFile(File file, String remotePath);

    boolean playSound(String file);

    /**
     * Unlike playPose(String), this overload takes the pose as data together with two smoothing
     * values.
     */
    boolean playPose(Pose pose, float smoothFast, float smoothSlow);

    boolean playAudio(String uuid, float volume);

    /**
     * Adds an async flag that the two-argument overload does not take.
     */
    boolean playAudio(String uuid, float volume, boolean async);

    boolean stopAudioURBI();

    void setGazeEnabled(boolean value);

    boolean animation(Animation animation, String lang, String voice, float volume, boolean lipSync);

    float getSysVolume();

    boolean setSysVolume(float volume);

    Pose pose();
}
