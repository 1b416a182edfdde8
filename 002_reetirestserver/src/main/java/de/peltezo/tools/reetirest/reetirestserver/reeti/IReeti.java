package de.peltezo.tools.reetirest.reetirestserver.reeti;

import de.peltezo.tools.reetirest.animation.Animation;
import de.peltezo.tools.reetirest.common.Pose;
import de.peltezo.tools.reetirest.reetirestserver.Camera;
import de.peltezo.tools.reetirest.reetirestserver.ReetiLedIndex;

import java.io.File;

import org.json.JSONArray;

/**
 * Reeti robot operations; most return true on success.
 */
public interface IReeti {
    String getRname();

    String getIp();

    void setDefLang(String lang);

    String getDefLang();

    void setDefVoice(String voice);

    String getDefVoice();

    Pose getDefPose();

    /**
     * Unlike the other actions, connect and disconnect can throw checked exceptions.
     */
    boolean connect() throws Exception;

    boolean disconnect() throws Exception;

    boolean isReady();

    /**
     * Boxed wait may be null.
     */
    boolean say(String text, String lang, float speed, String voice, Boolean wait);

    /**
     * Color channels and alpha are passed as floats per LED.
     */
    boolean ledColor(ReetiLedIndex index, float red, float green, float blue, float alpha);

    boolean takePicture(Camera camera, String fileName);

    boolean neutralPosition();

    boolean playPose(String name);

    boolean playSequence(String name);

    boolean playMove(String name);

    byte[] getPicture(String name);

    JSONArray getPoses();

    JSONArray getSequences();

    JSONArray getMoves();

    JSONArray getFiles(String path);

    byte[] getFile(String path);

    boolean sendUrbiCommand(String command);

    boolean sendFile(File file, String remotePath);

    boolean playSound(String file);

    boolean playPose(Pose pose, float duration, float pitch);

    boolean playAudio(String file, float volume);

    boolean playAudio(String file, float volume, boolean loop);

    boolean stopAudioURBI();

    void setGazeEnabled(boolean value);

    boolean animation(Animation animation, String name, String scriptDir, float duration, boolean wait);

    float getSysVolume();

    boolean setSysVolume(float volume);

    /**
     * Returns the current Pose.
     */
    Pose pose();
}
