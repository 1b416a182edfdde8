/*
 * Wraps a RestConnection in a higher-level robot API. Most methods forward straight to the
 * connection, while this class keeps settings that travel with later calls: the voice, the
 * lip-sync flag, TTS and audio volumes, the gaze origin and the direct-look factor. The voice is
 * either a LangVoice or a cerevoice name, never both. say and animation playback send the
 * cerevoice when one is set and the LangVoice otherwise. Convenience overloads supply defaults
 * (null smoothing, the stored volume or lip-sync flag) and parse classpath resources, JSON streams
 * or Animation objects before delegating.
 */
package de.peltezo.tools.reetirest.api;

import de.peltezo.tools.reetirest.Constants;
import de.peltezo.tools.reetirest.animation.Animation;
import de.peltezo.tools.reetirest.animation.AnimationIO;
import de.peltezo.tools.reetirest.common.Color;
import de.peltezo.tools.reetirest.common.Pose;
import de.peltezo.tools.reetirest.common.PoseIO;
import de.peltezo.tools.reetirest.common.Vector3;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class Reeti {

    private final RestConnection conn;

    public enum LangVoice {
        DE_STEFAN, DE_KATRIN, EN_SIMON, EN_KATE
    }

    private LangVoice langVoice;
    private String cerevoice;

    public enum Led {
        LEFT, RIGHT, BOTH
    }

    /**
     * Handle for a file uploaded through cache; playAudio sends its uuid back to the connection.
     */
    public static class CacheFile {

        public final String uuid;

        public CacheFile(String uuid) {
            this.uuid = uuid;
        }
    }

    /**
     * Client-side defaults: lip sync off, both volumes at 1, no origin, direct look 0.5. Of these,
     * only gazeEnabled is also sent to the robot, and only when its setter runs.
     */
    private boolean lipSync = false;
    private boolean gazeEnabled = false;
    private float ttsVolume = 1f;
    private float audioVolume = 1f;
    private Vector3 origin;
    private float directLook = .5f;

    public String getHost() {
        return conn.host;
    }

    public int getPort() {
        return conn.port;
    }

    public String getName() {
        return conn.rname;
    }

    public LangVoice getLangVoice() {
        return langVoice;
    }

    public void setLangVoice(LangVoice langVoice) {
        this.langVoice = langVoice;
        cerevoice = null;
    }

    public String getCerevoice() {
        return cerevoice;
    }

    public void setCerevoice(String cerevoice) {
        this.cerevoice = cerevoice;
        langVoice = null;
    }

    public boolean isLipSync() {
        return lipSync;
    }

    public void setLipSync(boolean lipSync) {
        this.lipSync = lipSync;
    }

    public boolean isGazeEnabled() {
        return gazeEnabled;
    }

    /**
     * Unlike the other setters, this one sends the new state to the robot immediately.
     */
    public void setGazeEnabled(boolean gazeEnabled) {
        this.gazeEnabled = gazeEnabled;
        conn.gazeEnabled(gazeEnabled);
    }

    public float getAudioVolume() {
        return audioVolume;
    }

    public void setAudioVolume(float audioVolume) {
        this.audioVolume = audioVolume;
    }

    public float getTtsVolume() {
        return ttsVolume;
    }

    public void setTtsVolume(float volume) {
        ttsVolume = volume;
    }

    public Vector3 getOrigin() {
        return origin;
    }

    public void setOrigin(Vector3 origin) {
        this.origin = origin;
    }

    public float getDirectLook() {
        return directLook;
    }

    public void setDirectLook(float directLook) {
        this.directLook = directLook;
    }

    public Pose getPose() {
        return conn.getPose();
    }

    /**
     * Uses DEFAULT_REST_PORT; name becomes the connection name that getName returns.
     */
    public Reeti(String host, String name) {
        conn = new RestConnection(host, Constants.DEFAULT_REST_PORT, name);
    }

    public Reeti(String host, int port, String name) {
        conn = new RestConnection(host, port, name);
    }

    /**
     * If no voice was ever set, a null LangVoice is passed.
     */
    public void say(String text) {
        if (cerevoice != null) {
            conn.say(text, cerevoice, lipSync, ttsVolume);
        } else {
            conn.say(text, langVoice, lipSync, ttsVolume);
        }
    }

    public void led(Led led, Color color) {
        led(led, color.r, color.g, color.b);
    }

    /**
     * Sends a Pose in which only the chosen LED colors are assigned, without smoothing. BOTH gives
     * both sides the same Color instance; a null led matches no branch and sends nothing.
     */
    public void led(Led led, float red, float green, float blue) {
        Pose pose = new Pose();
        if (led == Led.LEFT) {
            pose.ledLeft = new Color(red, green, blue);
        } else if (led == Led.RIGHT) {
            pose.ledRight = new Color(red, green, blue);
        } else if (led == Led.BOTH) {
            pose.ledLeft = pose.ledRight = new Color(red, green, blue);
        } else {
            return;
        }
        conn.pose(pose, null);
    }

    public void led(Color color) {
        led(color.r, color.g, color.b);
    }

    public void led(float red, float green, float blue) {
        led(Led.BOTH, red, green, blue);
    }

    public void led(float leftRed, float leftGreen, float leftBlue, float rightRed, float rightGreen, float rightBlue) {
        led(new Color(leftRed, leftGreen, leftBlue), new Color(rightRed, rightGreen, rightBlue));
    }

    /**
     * Sets both LEDs in one request, possibly with different colors.
     */
    public void led(Color left, Color right) {
        Pose pose = new Pose();
        pose.ledLeft = left;
        pose.ledRight = right;
        conn.pose(pose, null);
    }

    public void ledOff() {
        led(Led.BOTH, 0, 0, 0);
    }

    public void leftEar(float val) {
        leftEar(val, null);
    }

    /**
     * Each one-argument motor method passes null smoothing; the two-argument forms hand val and
     * smooth unchanged to the matching connection call.
     */
    public void leftEar(float val, Float smooth) {
        conn.leftEar(val, smooth);
    }

    public void rightEar(float val) {
        rightEar(val, null);
    }

    public void rightEar(float val, Float smooth) {
        conn.rightEar(val, smooth);
    }

    public void neckPan(float val) {
        neckPan(val, null);
    }

    public void neckPan(float val, Float smooth) {
        conn.neckPan(val, smooth);
    }

    public void neckTilt(float val) {
        neckTilt(val, null);
    }

    public void neckTilt(float val, Float smooth) {
        conn.neckTilt(val, smooth);
    }

    public void neckRoll(float val) {
        neckRoll(val, null);
    }

    public void neckRoll(float val, Float smooth) {
        conn.neckRoll(val, smooth);
    }

    public void rightEyePan(float val) {
        rightEyePan(val, null);
    }

    public void rightEyePan(float val, Float smooth) {
        conn.rightEyePan(val, smooth);
    }

    public void rightEyeTilt(float val) {
        rightEyeTilt(val, null);
    }

    public void rightEyeTilt(float val, Float smooth) {
        conn.rightEyeTilt(val, smooth);
    }

    public void leftEyePan(float val) {
        leftEyePan(val, null);
    }

    public void leftEyePan(float val, Float smooth) {
        conn.leftEyePan(val, smooth);
    }

    public void leftEyeTilt(float val) {
        leftEyeTilt(val, null);
    }

    public void leftEyeTilt(float val, Float smooth) {
        conn.leftEyeTilt(val, smooth);
    }

    public void rightEyeLid(float val) {
        rightEyeLid(val, null);
    }

    public void rightEyeLid(float val, Float smooth) {
        conn.rightEyeLid(val, smooth);
    }

    public void leftEyeLid(float val) {
        leftEyeLid(val, null);
    }

    public void leftEyeLid(float val, Float smooth) {
        conn.leftEyeLid(val, smooth);
    }

    public void leftLipCorner(float val) {
        leftLipCorner(val, null);
    }

    public void leftLipCorner(float val, Float smooth) {
        conn.leftLipCorner(val, smooth);
    }

    public void rightLipCorner(float val) {
        rightLipCorner(val, null);
    }

    public void rightLipCorner(float val, Float smooth) {
        conn.rightLipCorner(val, smooth);
    }

    public void topLip(float val) {
        topLip(val, null);
    }

    public void topLip(float val, Float smooth) {
        conn.topLip(val, smooth);
    }

    public void bottomLip(float val) {
        bottomLip(val, null);
    }

    public void bottomLip(float val, Float smooth) {
        conn.bottomLip(val, smooth);
    }

    public void neutralPosition() {
        conn.neutralPosition();
    }

    /**
     * A null target is ignored; the stored origin, which starts as null, and directLook go along
     * with the target.
     */
    public void lookAt(Vector3 vec) {
        if (vec == null) {
            return;
        }
        conn.lookAt(vec, origin, directLook);
    }

    public void pose(Pose pose) {
        pose(pose, null);
    }

    public void pose(Pose pose, Float smooth) {
        conn.pose(pose, smooth);
    }

    public void pose(String resourcePath) {
        pose(resourcePath, null);
    }

    /**
     * Class.getResourceAsStream resolves a path without a leading slash relative to this class's
     * package. A missing resource or a read error is printed, not thrown, and the stream is closed
     * only if pose returns normally.
     */
    public void pose(String resourcePath, Float smooth) {
        try {
            InputStream stream = getClass().getResourceAsStream(resourcePath);
            if (stream == null)
                throw new FileNotFoundException(resourcePath);
            pose(stream, smooth);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void pose(InputStream jsonStream) {
        pose(jsonStream, null);
    }

    /**
     * IOUtils.toString without a charset decodes with the platform default; the stream is read to
     * its end but left open.
     */
    public void pose(InputStream jsonStream, Float smooth) {
        try {
            conn.pose(PoseIO.fromJson(IOUtils.toString(jsonStream)), smooth);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public CacheFile cache(InputStream stream, String filename) {
        return cache(stream, filename, false);
    }

    /**
     * inMemory is passed through to the connection; the two-argument form uses false.
     */
    public CacheFile cache(InputStream stream, String filename, boolean inMemory) {
        return new CacheFile(conn.cache(stream, filename, inMemory));
    }

    public void playAudio(CacheFile cacheFile) {
        playAudio(cacheFile, audioVolume);
    }

    /**
     * The one-argument form uses the stored audioVolume, not the TTS volume.
     */
    public void playAudio(CacheFile cacheFile, float volume) {
        conn.playAudio(cacheFile.uuid, volume);
    }

    public void stopAudioURBI() {
        conn.stopAudioURBI();
    }

    /**
     * Here the String is a classpath resource path, while the private playAnimation(String,
     * boolean) takes XML text, so XML passed to this overload would be treated as a path. A
     * malformed file plays nothing; playback uses the stored lipSync flag.
     */
    public void playAnimation(String resourcePath) {
        try {
            InputStream stream = getClass().getResourceAsStream(resourcePath);
            if (stream == null)
                throw new FileNotFoundException(resourcePath);
            Animation anim = AnimationIO.fromXml(stream);
            stream.close();
            // fromXml has logged why a malformed file gives no animation
            if (anim != null)
                playAnimation(anim);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void playAnimation(InputStream xmlStream) {
        playAnimation(xmlStream, lipSync);
    }

    /**
     * Reads the whole stream with the platform default charset and sends the text without parsing
     * it.
     */
    public void playAnimation(InputStream xmlStream, boolean lipSync) {
        try {
            String xml = IOUtils.toString(xmlStream);
            playAnimation(xml, lipSync);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void playAnimation(Animation animation) {
        playAnimation(animation, lipSync);
    }

    /**
     * Serializes to UTF-8 in memory and decodes it back to a String for the connection. If toXml
     * fails it only logs, so an empty string is passed on. ByteArrayOutputStream.close does
     * nothing; the catch exists only because close declares IOException.
     */
    public void playAnimation(Animation animation, boolean lipSync) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            AnimationIO.toXml(animation, stream);
            stream.close();
            playAnimation(new String(stream.toByteArray(), StandardCharsets.UTF_8), lipSync);
        } catch (IOException e) {
        }
    }

    /**
     * When a voice is set, exactly one voice argument is non-null: the cerevoice wins, otherwise
     * the LangVoice is sent, and it may itself be null.
     */
    private void playAnimation(String xml, boolean lipSync) {
        if (cerevoice != null) {
            conn.playAnimation(xml, null, cerevoice, lipSync, ttsVolume);
        } else {
            conn.playAnimation(xml, langVoice, null, lipSync, ttsVolume);
        }
    }

    /**
     * The file names are handed to the connection unchanged.
     */
    public void playPoseFile(String file) {
        conn.playPoseFile(file);
    }

    public void playMoveFile(String file) {
        conn.playMoveFile(file);
    }

    public void playSequenceFile(String file) {
        conn.playSequenceFile(file);
    }

    public Pose defaultPose() {
        return conn.defaultPose();
    }

    /**
     * Reads the system volume from the robot; the one-argument overload sets it.
     */
    public float sysVolume() {
        return conn.sysVolume();
    }

    public void sysVolume(float val) {
        conn.sysVolume(val);
    }

    public List<String> cerevoices() {
        return conn.cerevoices();
    }
}
