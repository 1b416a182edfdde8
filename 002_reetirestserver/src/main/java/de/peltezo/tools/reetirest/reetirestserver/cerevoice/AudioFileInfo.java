package de.peltezo.tools.reetirest.reetirestserver.cerevoice;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generated audio file in the Cache: its uuid and its length in whole milliseconds.
 */
public class AudioFileInfo {

    private static final Logger LOGGER = LoggerFactory.getLogger(AudioFileInfo.class);

    public final String uuid;
    /**
     * In milliseconds, whereas duration(path) returns seconds.
     */
    public final int duration;

    public AudioFileInfo(String uuid, int duration) {
        this.uuid = uuid;
        this.duration = duration;
    }

    /**
     * Length of a WAV file in seconds; 0 when it cannot be read.
     */
    public static double duration(String path) {
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(new File(path))) {
            // Frames divided by frames per second, e.g. 88200 frames at 44100 Hz gives 2.0
            // seconds.
            return stream.getFrameLength() / stream.getFormat().getFrameRate();
        } catch (UnsupportedAudioFileException | IOException e) {
            LOGGER.warn("Cannot read audio file " + path, e);
            return 0;
        }
    }
}
