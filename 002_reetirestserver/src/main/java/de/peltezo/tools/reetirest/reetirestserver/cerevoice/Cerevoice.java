/*
 * Speaks text through an external speech program found in a local folder, writes the audio to a
 * WAV file held by the cache, and can build a matching mouth animation. init has to run first: it
 * finds the license, the executable and the voice files, and drops any voice that fails a short
 * test run. generate then runs the program through generateAudio and combines the result with a
 * generated lip-sync animation, a given animation, or both. The result is a TtsWithAnimation whose
 * audio key belongs to the shared Cache.
 */
package de.peltezo.tools.reetirest.reetirestserver.cerevoice;

import de.peltezo.tools.reetirest.animation.Animation;
import de.peltezo.tools.reetirest.animation.Value;
import de.peltezo.tools.reetirest.reetirestserver.cache.Cache;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.utils.IOUtils;

public class Cerevoice {

    private static final Logger LOGGER = LoggerFactory.getLogger(Cerevoice.class);

    /**
     * Relative path, resolved against the working directory; it is also the working directory of
     * the spawned process.
     */
    private Path rootPath = Paths.get("cerevoice");
    private String licenseFile;
    private String exeFile;
    private final List<String> voices = new ArrayList<>();
    private final Random rand = new Random();
    private Cache cache = Cache.getInstance();

    /**
     * Can be called again to rescan. Matching is done on file names only; if several files match a
     * kind, the one listed last wins, and listFiles order is not fixed.
     */
    public void init() {
        licenseFile = null;
        exeFile = null;
        voices.clear();

        if(!rootPath.toFile().exists())
            return;

        for(File f : rootPath.toFile().listFiles()) {
            if(f.isFile()) {
                if(f.getName().endsWith(".lic"))
                    licenseFile = f.getName();
                else if(f.getName().endsWith(".voice"))
                    voices.add(f.getName());
                else if(f.getName().startsWith("basictts"))
                    exeFile = f.getName();
            }
        }

        // check if voice files are invalid
        if(isAvailable()) {
            // Iterates a copy because voices.remove would otherwise break the running ArrayList
            // iterator.
            for (String voice : new ArrayList<>(voices)) {
                try {
                    // The test run stores a WAV in the cache like any other call.
                    generateAudio(voice, "test");
                } catch (InvalidVoiceException e) {
                    voices.remove(voice);
                }
            }
        }

        if(isAvailable()) {
            LOGGER.info("Cerevoice is supported");
        }
        else {
            LOGGER.info("Cerevoice is not available");
        }
    }

    /**
     * True only when a license, an executable and at least one voice that passed the test run were
     * found.
     */
    public boolean isAvailable() {
        return licenseFile != null && exeFile != null && !voices.isEmpty();
    }

    /**
     * Returns the live list, so later init calls change what callers hold.
     */
    public List<String> getAvailableVoices() {
        return voices;
    }

    public TtsWithAnimation generate(String voice, String text, boolean lipSync) {
        return generate(voice, text, lipSync, null);
    }

    /**
     * Returns null when the tool is unavailable, the voice name fails checkValidVoice, or audio
     * generation fails. With lipSync, the mouth tracks are generated and only the ear, eye, lid,
     * neck and LED tracks of mergeAnim are appended, so its lip tracks are dropped. Without
     * lipSync, every track of mergeAnim is copied into a fresh Animation. With neither, animation
     * stays null.
     */
    public TtsWithAnimation generate(String voice, String text, boolean lipSync, Animation mergeAnim) {
        if(!isAvailable()) {
            LOGGER.debug("Cerevoice not found, cannot generate tts audio");
            return null;
        }
        if(!checkValidVoice(voice)) {
            LOGGER.debug("Invalid Cerevoice voice, cannot generate tts audio");
            return null;
        }

        AudioFileInfo info = null;
        try {
            info = generateAudio(voice, text);
        } catch (InvalidVoiceException e) {
        }
        if(info != null) {
            TtsWithAnimation tts = new TtsWithAnimation();
            tts.audio = info;
            if(lipSync) {
                Animation anim = createMouthSpeakAnimation(info);
                if(mergeAnim != null) {
                    anim.earLeft.keyframes.addAll(mergeAnim.earLeft.keyframes);
                    anim.earRight.keyframes.addAll(mergeAnim.earRight.keyframes);

                    anim.eyeLeftPan.keyframes.addAll(mergeAnim.eyeLeftPan.keyframes);
                    anim.eyeRightPan.keyframes.addAll(mergeAnim.eyeRightPan.keyframes);
                    anim.eyeLeftTilt.keyframes.addAll(mergeAnim.eyeLeftTilt.keyframes);
                    anim.eyeRightTilt.keyframes.addAll(mergeAnim.eyeRightTilt.keyframes);

                    anim.eyeLidLeft.keyframes.addAll(mergeAnim.eyeLidLeft.keyframes);
                    anim.eyeLidRight.keyframes.addAll(mergeAnim.eyeLidRight.keyframes);

                    anim.neckPan.keyframes.addAll(mergeAnim.neckPan.keyframes);
                    anim.neckTilt.keyframes.addAll(mergeAnim.neckTilt.keyframes);
                    anim.neckRoll.keyframes.addAll(mergeAnim.neckRoll.keyframes);

                    anim.ledLeft.keyframes.addAll(mergeAnim.ledLeft.keyframes);
                    anim.ledRight.keyframes.addAll(mergeAnim.ledRight.keyframes);
                }
                tts.animation = anim;
            }
            else if(mergeAnim != null) {
                Animation anim = new Animation();
                anim.lipBottom.keyframes.addAll(mergeAnim.lipBottom.keyframes);
                anim.lipTop.keyframes.addAll(mergeAnim.lipTop.keyframes);
                anim.lipCornerRight.keyframes.addAll(mergeAnim.lipCornerRight.keyframes);
                anim.lipCornerLeft.keyframes.addAll(mergeAnim.lipCornerLeft.keyframes);

                anim.earLeft.keyframes.addAll(mergeAnim.earLeft.keyframes);
                anim.earRight.keyframes.addAll(mergeAnim.earRight.keyframes);

                anim.eyeLeftPan.keyframes.addAll(mergeAnim.eyeLeftPan.keyframes);
                anim.eyeRightPan.keyframes.addAll(mergeAnim.eyeRightPan.keyframes);
                anim.eyeLeftTilt.keyframes.addAll(mergeAnim.eyeLeftTilt.keyframes);
                anim.eyeRightTilt.keyframes.addAll(mergeAnim.eyeRightTilt.keyframes);

                anim.eyeLidLeft.keyframes.addAll(mergeAnim.eyeLidLeft.keyframes);
                anim.eyeLidRight.keyframes.addAll(mergeAnim.eyeLidRight.keyframes);

                anim.neckPan.keyframes.addAll(mergeAnim.neckPan.keyframes);
                anim.neckTilt.keyframes.addAll(mergeAnim.neckTilt.keyframes);
                anim.neckRoll.keyframes.addAll(mergeAnim.neckRoll.keyframes);

                anim.ledLeft.keyframes.addAll(mergeAnim.ledLeft.keyframes);
                anim.ledRight.keyframes.addAll(mergeAnim.ledRight.keyframes);
                tts.animation = anim;
            }
            return tts;
        }
        else {
            LOGGER.warn("Cannot speak text: generating cerevoice audio failed");
            return null;
        }
    }

    /**
     * Adds one open-close cycle per 400 units that fits fully before info.duration. For example, a
     * duration of 1000 gives offsets 0 and 400, since 800+400 is not below 1000, so two cycles. A
     * duration of 400 or less gives empty tracks.
     */
    @NotNull
    private Animation createMouthSpeakAnimation(AudioFileInfo info) {
        Animation anim = new Animation();

        List<Value> bottomLip = anim.lipBottom.keyframes;
        List<Value> topLip = anim.lipTop.keyframes;
        List<Value> leftLC = anim.lipCornerLeft.keyframes;
        List<Value> rightLC = anim.lipCornerRight.keyframes;

        int mouthOpenCloseDuration = 200 * 2;
        for (int offset = 0; offset + mouthOpenCloseDuration < info.duration; offset += mouthOpenCloseDuration) {
            // 50% chance of lip corners to smile/frown
            boolean animatedLipCorners = false;
            // In the smiling branch, the same Value instances go into both corner lists, so left
            // and right share objects and always move together.
            if (rand.nextDouble() < 0.5) {
                boolean direction = rand.nextBoolean();

                Value pos = new Value(mouthOpenCloseDuration / 2, direction ? 0.7 : 0.5);
                Value neutral = new Value(mouthOpenCloseDuration / 2, 0.6);

                leftLC.add(pos);
                leftLC.add(neutral);

                rightLC.add(pos);
                rightLC.add(neutral);

                animatedLipCorners = true;
            }
            else {
                leftLC.add(new Value(mouthOpenCloseDuration, 0.6));
                rightLC.add(new Value(mouthOpenCloseDuration, 0.6));
            }

            // if lip corners have been animated
            // 50% chance of top lip up/down
            if (animatedLipCorners &&  rand.nextDouble() < 0.5) {
                boolean direction = rand.nextBoolean();

                Value back = new Value(mouthOpenCloseDuration / 2, direction ? 0.3 : 0.7);
                Value front = new Value(mouthOpenCloseDuration / 2, 0.5);

                topLip.add(back);
                topLip.add(front);
            }
            else {
                topLip.add(new Value(mouthOpenCloseDuration, 0.5));
            }

            // The bottom lip gets two half-cycle keyframes, 0.7 then 1.0, in every cycle, so it is
            // the one track that moves each time.
            Value bottom = new Value(mouthOpenCloseDuration / 2, 0.7);
            Value top = new Value(mouthOpenCloseDuration / 2, 1.0);

            bottomLip.add(bottom);
            bottomLip.add(top);
        }

        return anim;
    }

    /**
     * Checks only the file suffix, not whether the voice is in the list found by init.
     */
    private boolean checkValidVoice(String voice) {
        return voice != null && voice.endsWith(".voice");
    }

    /**
     * Pipes text to the program's stdin and has it write to a fresh temp WAV. Returns null if the
     * process cannot start or an IOException occurs. Throws when stderr shows an error, which init
     * uses to reject voices.
     */
    private AudioFileInfo generateAudio(String voice, String text) throws InvalidVoiceException {
        try {
            Path path = Files.createTempFile(cache.getTempDir(), "cerevoice", ".wav");

            Process proc = de.peltezo.tools.reetirest.common.Process.startProcess(false, rootPath.toFile(), rootPath.resolve(exeFile).toFile().getAbsolutePath(), voice, licenseFile, "-o", path.toString());
            // The temp WAV created above is deleted when the process cannot be started.
            if (proc == null) {
                Files.deleteIfExists(path);
                return null;
            }

            BufferedWriter stdin = de.peltezo.tools.reetirest.common.Process.stdin(proc);
            stdin.write(text);
            stdin.flush();
            // Closing stdin ends the input, so the program can finish before waitFor.
            stdin.close();

            try {
                proc.waitFor();
            } catch (InterruptedException e) {
                LOGGER.debug("Cerevoice process stopped unexpectedly", e);
            }

            String stderr = IOUtils.toString(proc.getErrorStream());
            for(String line : stderr.split("\n")) {
                // Any stderr line beginning with ERROR: counts as a failure, whatever the exit
                // code; the partial WAV is deleted before the throw.
                if(line.startsWith("ERROR:")) {
                    Files.deleteIfExists(path);
                    throw new InvalidVoiceException();
                }
            }

            String uuid = cache.manage(path);
            // The duration in seconds is turned into whole milliseconds by truncation, so 1.2345 s
            // becomes 1234.
            double durationSecs = AudioFileInfo.duration(cache.get(uuid).path.toAbsolutePath().toString());
            return new AudioFileInfo(uuid, (int)(durationSecs * 1000));
        }
        catch(IOException e) {
            LOGGER.warn("Cannot create temporary file", e);
            return null;
        }
    }

    /**
     * Extends Throwable, not Exception, so a catch of Exception does not catch it.
     */
    private class InvalidVoiceException extends Throwable {
    }
}
