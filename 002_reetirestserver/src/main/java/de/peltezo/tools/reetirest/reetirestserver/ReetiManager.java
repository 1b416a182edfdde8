/*
 * Keeps a name-keyed registry of connected physical and virtual robots and routes each command to
 * the robot the caller names, after filling defaults and rejecting missing arguments. Connecting
 * first disconnects any robot of that name and then registers the new one, disconnecting whatever
 * another call stored under the name in between. Separately, discovery events fill a list and an
 * address map of robots seen on the network. A daemon thread probes each address every ten seconds
 * and drops the entries that fail. Speech and animations are synthesized locally where possible
 * and fall back to the robot's own handling otherwise.
 */
package de.peltezo.tools.reetirest.reetirestserver;

import com.google.common.eventbus.Subscribe;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.HttpRequest;

import de.peltezo.tools.reetirest.Events;
import de.peltezo.tools.reetirest.animation.Animation;
import de.peltezo.tools.reetirest.common.AntiSquint;
import de.peltezo.tools.reetirest.common.Pose;
import de.peltezo.tools.reetirest.reetirestserver.cache.Cache;
import de.peltezo.tools.reetirest.reetirestserver.cerevoice.Cerevoice;
import de.peltezo.tools.reetirest.reetirestserver.cerevoice.TtsWithAnimation;
import de.peltezo.tools.reetirest.reetirestserver.network.JmDnsDiscovery;
import de.peltezo.tools.reetirest.reetirestserver.program.Args;
import de.peltezo.tools.reetirest.reetirestserver.reeti.IReeti;
import de.peltezo.tools.reetirest.reetirestserver.reeti.ReetiLookAt;
import de.peltezo.tools.reetirest.reetirestserver.reeti.robot.RobotReeti;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.VirtualReeti;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the connections to Robots. After connecting, all commands that
 * require the name of the Robot will work until the connection is closed.
 *
 * Virtual Robots are registered with a WebSocket session.
 *
 * Also offers access to Virtual Robots, audio caching and the availableReetis
 * method for discovered Robots.
 */
public class ReetiManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReetiManager.class);
    /**
     * Registry of active robots keyed by robot name. findReeti reads it; register, disconnect and
     * removeVirtualReeti change it. Being static, it is shared by every manager instance.
     */
    private static ConcurrentHashMap<String, IReeti> reetiList = new ConcurrentHashMap<>();
    private static Cache cache = Cache.getInstance();
    /**
     * Discovered robots in arrival order, changed both by discovery events and by the checker's
     * parallel streams, hence the synchronized wrapper. availableReetis hands out copies.
     */
    private static List<AvailableReeti> availableReetisList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Maps each discovered address to the entry that last claimed it, so a robot announced again
     * on an address replaces its older list entry.
     */
    private static ConcurrentHashMap<InetAddress, AvailableReeti> availableReetisMap = new ConcurrentHashMap<>();
    private Cerevoice cerevoice = new Cerevoice();
    /**
     * Server arguments, passed to every new robot and read for the port the checker probes.
     */
    private final Args args;

    public Cerevoice getCerevoice() {
        return cerevoice;
    }

    /**
     * Subscribes to the bus for discovery events, initialises speech synthesis, then starts a
     * checker thread. Every constructed manager starts its own checker over the shared static
     * lists.
     */
    public ReetiManager(Args args) {
        this.args = args;
        Events.bus.register(this);
        cerevoice.init();

        new CheckConnectionsThread().start();
    }

    /**
     * A copy, so callers can iterate while discovery or the checker changes the underlying list.
     */
    public List<AvailableReeti> availableReetis() {
        return new ArrayList<>(availableReetisList);
    }

    /**
     * An unknown or blank robot name yields full volume, 1.0, rather than an error.
     */
    public float getSysVolume(String rName) {
        IReeti reeti = findReeti(rName);
        if (reeti != null)
            return reeti.getSysVolume();
        return 1.0f;
    }

    public boolean setSysVolume(Float val, String rName) {
        IReeti reeti = findReeti(rName);
        if (reeti != null && val != null) {
            return reeti.setSysVolume(val);
        } else
            return false;
    }

    /**
     * For each announced address, the list entry previously stored for it is removed and the
     * address is pointed at the new entry, which is appended once. Example: a robot announced on
     * address x, then again on x and y, leaves one list entry with both addresses mapped to it.
     */
    @Subscribe
    public void robotResolved(JmDnsDiscovery.RobotResolved msg) {
        AvailableReeti reeti = new AvailableReeti(msg.name, msg.addresses);
        for (InetAddress a : msg.addresses) {
            if (availableReetisMap.containsKey(a)) {
                availableReetisList.remove(availableReetisMap.remove(a));
            }
            availableReetisMap.put(a, reeti);
        }
        availableReetisList.add(reeti);
    }

    @Subscribe
    public void robotRemoved(JmDnsDiscovery.RobotRemoved msg) {
    }

    /**
     * Builds new Connection objects from the registry's current entries. Adding to or removing
     * from the returned list does not change the registry.
     */
    public List<Connection> getConnections() {
        List<Connection> connections = new ArrayList<>();
        for (String key : reetiList.keySet()) {
            connections.add(new Connection(key, reetiList.get(key)));
        }
        return connections;
    }

    /**
     * Any robot under this name, physical or virtual, is disconnected first. If the new robot's
     * connect returns false, false is returned and nothing is registered, so the name stays free.
     */
    public boolean connect(String ip, String name, String language, String voice) {
        try {
            disconnect(name);
        } catch (IOException e) {
            // Whatever, we just disconnect in order to avoid duplicate instances
        }
        RobotReeti reeti = new RobotReeti(ip, name, language, voice, args);
        if (!reeti.connect())
            return false;
        register(reeti);
        return true;
    }

    /**
     * Disconnects a robot that a concurrent connect or addVirtualReeti registered under the same
     * name after this call's own disconnect, so that no instance is left open.
     */
    private void register(IReeti reeti) {
        // put returns the robot previously stored under the name, if any. It is no longer
        // reachable through the registry, so it is disconnected here, with errors ignored.
        IReeti replaced = reetiList.put(reeti.getRname(), reeti);
        try {
            if (replaced != null)
                replaced.disconnect();
        } catch (Exception e) {
        }
    }

    /**
     * Returns true whether or not a robot was found. Exceptions thrown while disconnecting are
     * swallowed and the entry is still removed. Virtual robots also go through removeVirtualReeti,
     * which removes the entry itself.
     */
    public boolean disconnect(String name) throws IOException {
        if (reetiList.containsKey(name)) {
            try {
                IReeti r = reetiList.get(name);
                r.disconnect();
                if (r instanceof VirtualReeti) {
                    removeVirtualReeti(name);
                }
            } catch (Exception e) {

            }
            reetiList.remove(name);
        }
        return true;
    }

    /**
     * Synchronized on this manager, together with getVirtualReeti and removeVirtualReeti. Any
     * robot of the same name, real or virtual, is disconnected first. If connect throws, false is
     * returned and the new robot is not registered.
     */
    public synchronized boolean addVirtualReeti(String name, Session session) {
        try {
            disconnect(name);
        } catch (IOException e) {
            // Whatever, we just disconnect in order to avoid duplicate instances
        }
        IReeti reeti = new VirtualReeti(name, session, args);
        try {
            reeti.connect();
            register(reeti);
            return true;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Gives null both for an unknown name and for a name held by a physical robot.
     */
    public synchronized VirtualReeti getVirtualReeti(String name) {
        IReeti reeti = reetiList.get(name);
        if (!(reeti instanceof VirtualReeti))
            reeti = null;
        return (reeti != null) ? (VirtualReeti)reeti : null;
    }

    /**
     * Only a virtual robot is disconnected and removed; a physical robot under the same name is
     * left untouched.
     */
    public synchronized void removeVirtualReeti(String name) {
        IReeti reeti = reetiList.get(name);
        if (reeti != null  && reeti instanceof VirtualReeti) {
            try {
                reeti.disconnect();
            } catch (Exception e) {
            }
            reetiList.remove(name);
        }
    }

    /**
     * Missing or empty text or an unknown robot returns false without speaking.
     */
    public boolean say(String lang, String voice, Float volume, String text, Boolean lipSync, String rName) {
        // Once robot and text pass the checks, null arguments get defaults: no lip sync, volume
        // 1.0, and the robot's default voice and language.
        IReeti reeti = findReeti(rName);
        if (reeti != null && text != null && !text.isEmpty()) {
            if (lipSync == null)
                lipSync = false;
            if (volume == null)
                volume = 1.0f;
            if (voice == null) {
                voice = reeti.getDefVoice();
            }
            if (lang == null) {
                lang = reeti.getDefLang();
            }
            // Synthesizes locally. With lip sync, the robot plays the audio and then the generated
            // mouth animation; without it, the robot plays only the audio. A null result hands the
            // text to the robot's own speech, using the resolved defaults.
            TtsWithAnimation tts = cerevoice.generate(voice, text, lipSync);
            if (tts != null) {
                if (lipSync) {
                    reeti.playAudio(tts.audio.uuid, volume, true);
                    reeti.animation(tts.animation, lang, voice, volume, false);
                } else {
                    reeti.playAudio(tts.audio.uuid, volume, false);
                }
                // Disposed only after the robot calls return, since the robot received just the
                // uuid of the generated audio.
                tts.dispose();
                return true;
            } else {
                return reeti.say(lang, voice, volume, text, lipSync);
            }
        } else
            return false;
    }

    /**
     * Missing color channels default to 0 and intensity to 1. So ledColor(null, 1f, null, null,
     * null, name) sets both LEDs to full-intensity red.
     */
    public boolean ledColor(ReetiLedIndex index, Float red, Float green, Float blue, Float intensity, String rName) {
        IReeti reeti = findReeti(rName);
        if (reeti != null) {
            index = (index != null) ? index : ReetiLedIndex.BOTH;
            red = (red != null) ? red : 0.0f;
            green = (green != null) ? green : 0.0f;
            blue = (blue != null) ? blue : 0.0f;
            intensity = (intensity != null) ? intensity : 1.0f;
            return reeti.ledColor(index, red, green, blue, intensity);
        } else
            return false;
    }

    public boolean takePicture(Camera cam, String file, String rName) {
        IReeti reeti = findReeti(rName);
        // Only names ending exactly in lowercase .jpg, .bmp or .png are accepted. For example,
        // "shot.JPG" returns false without reaching the robot.
        if (reeti != null && file != null && !file.isEmpty() && (file.endsWith(".jpg") || file.endsWith(".bmp") || file.endsWith(".png"))) {
            return reeti.takePicture(cam, file);
        } else
            return false;
    }

    public boolean neutralPosition(String rName) {
        IReeti reeti = findReeti(rName);
        if (reeti != null) {
            return reeti.neutralPosition();
        } else
            return false;
    }

    /**
     * Like the other forwarding methods here, this returns false, or null for data, when the robot
     * name is unknown or the string argument is null or empty, and then the robot is not
     * contacted.
     */
    public boolean playPose(String file, String rName) {
        IReeti reeti = findReeti(rName);
        if (reeti != null && file != null && !file.isEmpty()) {
            return reeti.playPose(file);
        } else
            return false;
    }

    public boolean playSequence(String file, String rName) {
        IReeti reeti = findReeti(rName);
        if (reeti != null && file != null && !file.isEmpty()) {
            return reeti.playSequence(file);
        } else
            return false;
    }

    public boolean playMove(String file, String rName) {
        IReeti reeti = findReeti(rName);
        if (reeti != null && file != null && !file.isEmpty()) {
            return reeti.playMove(file);
        } else
            return false;
    }

    public byte[] getPicture(String file, String rName) {
        IReeti reeti = findReeti(rName);
        if (reeti != null && file != null && !file.isEmpty()) {
            return reeti.getPicture(file);
        } else
            return null;
    }

    public JSONArray getPoses(String rName) {
        IReeti reeti = findReeti(rName);
        if (reeti != null) {
            return reeti.getPoses();
        } else
            return null;
    }

    public JSONArray getSequences(String rName) {
        IReeti reeti = findReeti(rName);
        if (reeti != null) {
            return reeti.getSequences();
        } else
            return null;
    }

    public JSONArray getMoves(String rName) {
        IReeti reeti = findReeti(rName);
        if (reeti != null) {
            return reeti.getMoves();
        } else
            return null;
    }

    public JSONArray getFiles(String path, String rName) {
        IReeti reeti = findReeti(rName);
        if (reeti != null && path != null && !path.isEmpty()) {
            return reeti.getFiles(path);
        } else
            return null;
    }

    public byte[] getFile(String file, String rName) {
        IReeti reeti = findReeti(rName);
        if (reeti != null && file != null && !file.isEmpty()) {
            return reeti.getFile(file);
        } else
            return null;
    }

    public boolean sendUrbiCommand(String send, String rName) {
        IReeti reeti = findReeti(rName);
        if (reeti != null && send != null && !send.isEmpty()) {
            return reeti.sendUrbiCommand(send);
        } else
            return false;
    }

    public boolean isReady(String rName) {
        IReeti reeti = findReeti(rName);
        if (reeti != null) {
            return reeti.isReady();
        } else
            return false;
    }

    public Pose pose(String rName) {
        IReeti reeti = findReeti(rName);
        if (reeti != null) {
            return reeti.pose();
        } else {
            return null;
        }
    }

    /**
     * The local File is only checked for null; whether it exists is left to the robot
     * implementation.
     */
    public boolean sendFile(File file, String toPath, String rName){
        IReeti reeti = findReeti(rName);
        if (reeti != null && file != null && toPath != null && !toPath.isEmpty()) {
            return reeti.sendFile(file, toPath);
        } else {
            return false;
        }
    }

    /**
     * Defaults are filled even when no robot matches: offsets and coordinates 0, head ratio 1,
     * forceLook and takeClosest true. smoothFast and smoothSlow get no default, so omitting either
     * one makes playPose return false after the pose has been computed.
     */
    public boolean lookAt(Float offX, Float offY, Float offZ, Float coorX, Float coorY, Float coorZ, Float ratioHead, Float smoothFast, Float smoothSlow, Boolean forceLook, Boolean takeClosest, String rName) {
        IReeti reeti = findReeti(rName);
        offX = (offX != null) ? offX : 0f;
        offY = (offY != null) ? offY : 0f;
        offZ = (offZ != null) ? offZ : 0f;
        coorX = (coorX != null) ? coorX : 0f;
        coorY = (coorY != null) ? coorY : 0f;
        coorZ = (coorZ != null) ? coorZ : 0f;
        ratioHead = (ratioHead != null) ? ratioHead : 1f;
        forceLook = (forceLook != null) ? forceLook : true;
        takeClosest = (takeClosest != null) ? takeClosest : true;

        if (reeti != null) {
            Pose pose = ReetiLookAt.lookAt(offX, offY, offZ, coorX, coorY, coorZ, ratioHead, forceLook, takeClosest);
            if (pose != null) {
                // Each eye angle is converted by AntiSquint.normToReeti before playing. Left pan
                // uses -0.2 and right pan +0.2, while both tilts use -0.2.
                pose.eyeLeftPan = AntiSquint.normToReeti(pose.eyeLeftPan, -0.2f);
                pose.eyeRightPan = AntiSquint.normToReeti(pose.eyeRightPan, 0.2f);
                pose.eyeLeftTilt = AntiSquint.normToReeti(pose.eyeLeftTilt, -0.2f);
                pose.eyeRightTilt = AntiSquint.normToReeti(pose.eyeRightTilt, -0.2f);
                return playPose(pose, smoothFast, smoothSlow, rName);
            } else {
                return false;
            }
        } else
            return false;
    }

    public boolean playSound(String path, String rName) {
        IReeti reeti = findReeti(rName);
        if (reeti != null && path != null && !path.isEmpty()) {
            return reeti.playSound(path);
        } else
            return false;
    }

    public boolean playPose(Pose pose, Float smoothFast, Float smoothSlow, String rName) {
        IReeti reeti = findReeti(rName);
        if (reeti != null && pose != null && smoothFast != null && smoothSlow != null) {
            return reeti.playPose(pose, smoothFast, smoothSlow);
        } else
            return false;
    }

    /**
     * Unlike say, volume is a primitive here, so it is always supplied and needs no default.
     */
    public boolean playAudio(String uuid, float volume, String rName) {
        IReeti reeti = findReeti(rName);
        if (reeti != null && uuid != null && !uuid.isEmpty()) {
            return reeti.playAudio(uuid, volume);
        } else
            return false;
    }

    public boolean stopAudio(String rName) {
        IReeti reeti = findReeti(rName);
        if (reeti != null) {
            return reeti.stopAudioURBI();
        } else
            return false;
    }

    /**
     * Returns true whenever a robot and a value exist, because the robot's setter reports no
     * result.
     */
    public boolean setGazeEnabled(Boolean val, String rName) {
        IReeti reeti = findReeti(rName);
        if (reeti != null && val != null) {
            reeti.setGazeEnabled(val);
            return true;
        } else
            return false;
    }

    public Pose getDefaultPose(String rName) {
        IReeti reeti = findReeti(rName);
        if (reeti != null) {
            return reeti.getDefPose();
        } else
            return null;
    }

    /**
     * Returns whatever the cache's put returns. A null name or null data stores nothing and
     * returns null.
     */
    public String cachePut(String filename, byte[] data, boolean inMemory) {
        if (data != null && filename != null) {
            return cache.put(filename, data, inMemory);
        }
        else
            return null;
    }

    /**
     * An unknown uuid gives null, like a missing one.
     */
    public Object cacheGet(String uuid){
        // An empty uuid is rejected before the cache is consulted; otherwise the stored file's
        // data field is returned.
        if (uuid != null && !uuid.isEmpty()) {
            Cache.CacheFile cf = cache.get(uuid);
            return cf != null ? cf.data : null;
        }
        else
            return null;
    }

    /**
     * Returns null, not false, when the robot or the animation is missing. Otherwise it returns
     * true or the robot's own animation result. Voice and language default to the robot's defaults
     * as in say.
     */
    public Object animation(String rName, Animation animation, String lang, String voice, float volume, boolean lipSync) {
        IReeti reeti = findReeti(rName);
        if (reeti != null && animation != null) {
            if (voice == null) {
                voice = reeti.getDefVoice();
            }
            if (lang == null) {
                lang = reeti.getDefLang();
            }
            // Only the text of the first keyframe is synthesized, otherwise do it the Robot way
            if (animation.tts.keyframes.size() > 0) {
                String text = animation.tts.keyframes.get(0).text;

                // The first keyframe's text is synthesized together with the whole animation. On
                // success, the robot plays the audio with true as the third argument and the
                // generated animation with lip sync false, whatever lipSync the caller passed.
                TtsWithAnimation tts = cerevoice.generate(voice, text, lipSync, animation);

                if (tts != null) {
                    reeti.playAudio(tts.audio.uuid, volume, true);
                    reeti.animation(tts.animation, lang, voice, volume, false);
                    tts.dispose();
                    return true;
                } else {
                    // If TTS fails, the Robot handles everything
                    return reeti.animation(animation, lang, voice, volume, lipSync);
                }
            } else {
                // But if no keyframes are supplied, we let the Robot handle everything
                return reeti.animation(animation, lang, voice, volume, lipSync);
            }
        }
        else
            return null;
    }

    /**
     * A blank name such as "  " gives null without a lookup. Other names are matched exactly as
     * given, untrimmed.
     */
    private IReeti findReeti(String rName) {
        if (rName == null || rName.trim().isEmpty()) {
            return null;
        } else
            return reetiList.get(rName);
    }

    /**
     * A discovery record shared by every address in its array. It has no equals override, so list
     * removal matches this exact instance.
     */
    public static class AvailableReeti {
        public final String name;
        public final InetAddress[] addresses;

        public AvailableReeti(String name, InetAddress[] addresses) {
            this.name = name;
            this.addresses = addresses;
        }
    }

    /**
     * A daemon, so it does not keep the JVM alive. It loops for good: check, then sleep ten
     * seconds; an interrupt only cuts a sleep short.
     */
    private class CheckConnectionsThread extends Thread {
        public CheckConnectionsThread() {
            this.setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                checkConnections();
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {

                }
            }
        }
    }

    private void checkConnections() {
        // Works on a snapshot, so the removals made by the parallel probes below do not disturb
        // the iteration.
        final List<AvailableReeti> available = new ArrayList<>(availableReetisList);

        Instant begin = Instant.now();

        // Every address of every discovered robot is probed in parallel with GET /available on the
        // direct REST port. Any response, whatever its status, counts as alive; only a malformed
        // URL or a Unirest failure, such as a refused connection, removes the address and the
        // entry. Example: a robot with addresses x and y where only y fails loses its whole list
        // entry, while x stays in the map.
        available.parallelStream().forEach((ar) -> {
            Arrays.asList(ar.addresses).parallelStream().forEach((a) -> {
                try {
                    URL url = new URL("http", a.getHostAddress(), args.getDirectRestPort(), "/available");
                    HttpRequest request = Unirest.get(url.toString()).getHttpRequest();
                    request.asString();
                } catch (MalformedURLException | UnirestException e) {
                    availableReetisMap.remove(a);
                    availableReetisList.remove(ar);
                }
            });
        });
        Instant end = Instant.now();
        long duration = ChronoUnit.MILLIS.between(begin, end);
        // Logs the whole scan's duration, converted from milliseconds to seconds, at debug level.
        LOGGER.debug("Scanning for invalid connections took " + (duration / 1000f) + " seconds");
    }
}
