/*
 * Stand-in for the physical Reeti robot, which this machine does not have. It is not the robot's
 * software: it offers what the server talks to (the URBI console on TCP 54001, the robot's own
 * "direct REST" server and its mDNS announcement), keeps the servo values, LED colours, volume and
 * files that the commands change, and answers from them.
 */
package de.peltezo.tools.reetirest.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.peltezo.tools.reetirest.Constants;
import de.peltezo.tools.reetirest.common.Pose;
import de.peltezo.tools.reetirest.common.ReetiRestException;
import de.peltezo.tools.reetirest.network.JmDnsBase;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RobotStub {
    private static final Logger LOGGER = LoggerFactory.getLogger(RobotStub.class);

    public static final int URBI_PORT = 54001;
    /**
     * The servos that RobotReeti moves and echoes.
     */
    static final List<String> SERVOS = List.of("leftEar", "rightEar", "neckRotat", "neckPan", "neckTilt", "leftLC", "rightLC",
            "bottomLip", "topLip", "leftEyePan", "rightEyePan", "leftEyeTilt", "rightEyeTilt", "leftEyeLid", "rightEyeLid");
    private static final Pattern SERVO_SET = Pattern.compile("Global\\.servo\\.(\\w+)\\s*=\\s*(-?[\\d.]+).*", Pattern.DOTALL);
    private static final Pattern CALL = Pattern.compile("([\\w.]+)\\s*\\((.*)\\)", Pattern.DOTALL);
    private static final Pattern SERVO_NAME = Pattern.compile("Global\\.servo\\.(\\w+)");

    private final Gson gson = new Gson();
    public final Path folder;
    private final int directPort;
    private final String serverUrl;

    /** Servo positions, 0..100. */
    public final Map<String, Float> servos = new ConcurrentHashMap<>();
    /** LED colours, 0..1023 a channel, by URBI index: 1 right, 2 left. */
    public final Map<Integer, List<Integer>> leds = new ConcurrentHashMap<>();
    /** The texts the robot has spoken, without the voice tags. */
    public final List<String> spoken = new CopyOnWriteArrayList<>();
    /** The sizes of the audio files fetched from the server and played. */
    public final List<Integer> playedAudio = new CopyOnWriteArrayList<>();
    private volatile float volume = 1f;
    private volatile boolean speakingSubscribed;

    private ServerSocket console;
    private HttpServer directRest;
    private JmDnsBase mdns;

    public RobotStub(Path folder, int directPort, String serverUrl) {
        this.folder = folder;
        this.directPort = directPort;
        this.serverUrl = serverUrl;
        SERVOS.forEach(s -> servos.put(s, 50f));
    }

    /**
     * The pose the robot's configuration names as its default (neutral) one.
     */
    public static Pose defaultPose() {
        Pose pose = new Pose();
        pose.neckPan = pose.neckTilt = pose.neckRoll = 0f;
        pose.earLeft = pose.earRight = 0.5f;
        pose.eyeLeftPan = pose.eyeRightPan = pose.eyeLeftTilt = pose.eyeRightTilt = 0f;
        pose.eyeLidLeft = pose.eyeLidRight = 1f;
        pose.lipCornerLeft = pose.lipCornerRight = pose.lipTop = pose.lipBottom = 0.5f;
        return pose;
    }

    public void start() throws IOException {
        for (String dir : List.of("poses", "sequences", "moves", "pictures"))
            Files.createDirectories(folder.resolve(dir));

        console = new ServerSocket(URBI_PORT, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!console.isClosed()) {
                try {
                    Socket client = console.accept();
                    Thread t = new Thread(() -> serveConsole(client));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        accept.setDaemon(true);
        accept.start();

        directRest = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), directPort), 0);
        directRest.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        initDirectRest();
        directRest.start();
        LOGGER.info("Robot stand-in: URBI console on " + URBI_PORT + ", direct REST on " + directPort + ", folder " + folder.toAbsolutePath());
    }

    /**
     * Announces the direct REST service over mDNS, so the server's discovery finds this robot.
     */
    public void announce(String name) throws ReetiRestException {
        mdns = new JmDnsBase() {
            @Override
            protected void setup(JmDNS jmdns) throws IOException {
                jmdns.registerService(ServiceInfo.create(Constants.ZEROCONF_REST_REETI_ID, name, directPort, "Reeti direct REST"));
            }

            @Override
            protected void destroy(JmDNS jmdns) {
                jmdns.unregisterAllServices();
            }
        };
        mdns.start();
        LOGGER.info("Announced " + name + " as " + Constants.ZEROCONF_REST_REETI_ID);
    }

    public void stop() throws IOException {
        if (mdns != null)
            mdns.stop();
        console.close();
        directRest.stop(0);
    }

    // ---------------------------------------------------------------- URBI console

    private void serveConsole(Socket client) {
        try (client; Reader in = new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8);
             Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8)) {
            reply(out, "**************************************************");
            reply(out, "********* Reeti robot stand-in, URBI console *****");
            StringBuilder statement = new StringBuilder();
            Literal literal = new Literal();
            int c;
            // A statement ends at ';' outside a string literal; scripts come without newlines.
            while ((c = in.read()) != -1) {
                char ch = (char) c;
                if (literal.outside(ch) && ch == ';') {
                    runStatement(statement.toString().trim(), out);
                    statement.setLength(0);
                } else {
                    statement.append(ch);
                }
            }
        } catch (IOException e) {
            LOGGER.info("URBI console connection closed: " + e.getMessage());
        }
    }

    private void reply(Writer out, String value) throws IOException {
        out.write(String.format("[%08d] *** %s\n", System.currentTimeMillis() % 100000000L, value));
        out.flush();
    }

    private void runStatement(String statement, Writer out) throws IOException {
        if (statement.isEmpty())
            return;
        if (statement.startsWith("at(") || statement.startsWith("at (")) {
            speakingSubscribed = statement.contains("Global.tts.isSpeaking");
            LOGGER.info("Subscribed: " + statement);
            reply(out, "subscribed");
            return;
        }
        boolean spoke = false;
        for (String part : splitOutsideStrings(statement))
            spoke |= runPart(part.trim(), out);
        if (spoke && speakingSubscribed)
            reply(out, "!isSpeaking");
    }

    /**
     * Runs one command of a statement; true if it made the robot speak.
     */
    private boolean runPart(String part, Writer out) throws IOException {
        if (part.isEmpty())
            return false;
        Matcher set = SERVO_SET.matcher(part);
        if (set.matches() && SERVOS.contains(set.group(1))) {
            // The value is stored at once and the smooth time is ignored; a physical servo would
            // move there over that time.
            servos.put(set.group(1), Float.parseFloat(set.group(2)));
            LOGGER.info("Servo " + set.group(1) + " = " + set.group(2));
            return false;
        }
        Matcher call = CALL.matcher(part);
        if (!call.matches()) {
            LOGGER.info("Accepted: " + part);
            return false;
        }
        String args = call.group(2).trim();
        switch (call.group(1)) {
            case "echo":
                reply(out, echo(args));
                return false;
            case "Global.servo.changeLedColorRGB":
                List<Integer> v = Stream.of(args.split(",")).map(s -> Integer.parseInt(s.trim())).collect(Collectors.toList());
                List<Integer> rgb = v.subList(1, 4);
                if (v.get(0) == 0) {
                    leds.put(1, rgb);
                    leds.put(2, rgb);
                } else {
                    leds.put(v.get(0), rgb);
                }
                LOGGER.info("LED " + v.get(0) + " = " + rgb);
                return false;
            case "Global.tts.say":
            case "Global.tts.sayWithSynchro":
                // Nothing is spoken aloud here: the text is only recorded, and speaking counts as
                // finished as soon as the statement has run.
                String text = unquote(args).replaceAll("\\\\\\w+=\\S*\\s*", "");
                spoken.add(text);
                LOGGER.info("Says: " + text);
                return true;
            case "Global.camera.takePicture":
                String file = unquote(args.substring(args.indexOf('"')));
                // Always a blank 320×240 image, not a frame from a camera.
                BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
                ImageIO.write(image, file.substring(file.lastIndexOf('.') + 1), folder.resolve("pictures").resolve(file).toFile());
                LOGGER.info("Took picture " + file);
                return false;
            case "Global.player.playPose":
                play("poses", unquote(args));
                return false;
            case "Global.player.playSequence":
                play("sequences", unquote(args));
                return false;
            case "Global.player.playMoves":
                play("moves", unquote(args));
                return false;
            // Any other call is accepted and only logged, with no effect on the stub's state.
            default:
                LOGGER.info("Accepted: " + part);
                return false;
        }
    }

    private String echo(String arg) {
        if (arg.startsWith("\"") && arg.endsWith("\"") && !arg.contains("+"))
            return unquote(arg);
        Matcher m = SERVO_NAME.matcher(arg);
        List<String> values = new ArrayList<>();
        while (m.find())
            values.add(String.valueOf(servos.get(m.group(1))));
        return values.isEmpty() ? arg : String.join(" ", values);
    }

    /**
     * Only checks that the file exists and logs; no motion is played and the servo values stay as
     * they were.
     */
    private void play(String kind, String name) {
        if (Files.exists(folder.resolve(kind).resolve(name)))
            LOGGER.info("Plays " + kind + "/" + name);
        else
            LOGGER.info("Cannot play " + kind + "/" + name + ": no such file");
    }

    private static List<String> splitOutsideStrings(String statement) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        Literal literal = new Literal();
        for (char ch : statement.toCharArray()) {
            if (literal.outside(ch) && "|&{}".indexOf(ch) >= 0) {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(ch);
            }
        }
        parts.add(part.toString());
        return parts;
    }

    /**
     * Follows a script character by character to tell what stands inside a string literal.
     */
    private static final class Literal {
        private boolean inString, escaped;

        /**
         * Takes the next character; true if it stands outside any string literal.
         */
        boolean outside(char ch) {
            boolean outside = !inString;
            if (escaped)
                escaped = false;
            else if (inString && ch == '\\')
                escaped = true;
            else if (ch == '"')
                inString = !inString;
            return outside;
        }
    }

    private static String unquote(String literal) {
        String s = literal.trim();
        s = s.substring(1, s.length() - 1);
        return s.replaceAll("\\\\(.)", "$1");
    }

    // ---------------------------------------------------------------- direct REST

    private interface Route {
        byte[] answer(String method, Map<String, String> params, byte[] body) throws IOException;
    }

    private void route(String path, Route route) {
        directRest.createContext(path, exchange -> {
            int status = 200;
            byte[] answer;
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                answer = route.answer(exchange.getRequestMethod(), params(exchange, body), body);
            } catch (Exception e) {
                LOGGER.warn(path + " failed: " + e);
                status = 404;
                answer = new byte[0];
            }
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
    }

    private static byte[] text(Object value) {
        return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
    }

    private void initDirectRest() {
        route("/config", (method, p, body) -> {
            JsonObject config = new JsonObject();
            config.add("defaultPose", gson.toJsonTree(defaultPose()));
            return text(config);
        });
        route("/available", (method, p, body) -> text(true));
        route("/sys/volume", (method, p, body) -> {
            if ("POST".equals(method)) {
                volume = Float.parseFloat(p.get("val"));
                LOGGER.info("Volume = " + volume);
                return text(true);
            }
            return text(volume);
        });
        route("/audio/play", (method, p, body) -> {
            byte[] audio;
            try (InputStream in = new URL(serverUrl + "/cache/get?uuid=" + p.get("uuid")).openStream()) {
                audio = in.readAllBytes();
            }
            // The audio is fetched and its size recorded, but no sound is played.
            playedAudio.add(audio.length);
            LOGGER.info("Plays audio " + p.get("uuid") + ": " + audio.length + " bytes at volume " + p.get("volume"));
            return text(true);
        });
        route("/playAudio", (method, p, body) -> {
            boolean exists = Files.isRegularFile(resolve(p.get("path")));
            // Only checks that the file exists; no sound is played.
            LOGGER.info((exists ? "Plays sound " : "Cannot play missing sound ") + p.get("path") + " (delayed " + p.get("delayed") + ")");
            return text(exists);
        });
        route("/sendPoses", (method, p, body) -> list("poses"));
        route("/sendSequences", (method, p, body) -> list("sequences"));
        route("/sendMoves", (method, p, body) -> list("moves"));
        route("/sendFiles", (method, p, body) -> list(p.get("path")));
        route("/sendFile", (method, p, body) -> Files.readAllBytes(resolve(p.get("path"))));
        route("/sendPicture", (method, p, body) -> Files.readAllBytes(folder.resolve("pictures").resolve(p.get("file"))));
        route("/saveFile", (method, p, body) -> {
            Path target = resolve(p.get("toPath"));
            Files.createDirectories(target.getParent());
            Files.write(target, body);
            LOGGER.info("Saved " + body.length + " bytes to " + p.get("toPath"));
            return text(true);
        });
    }

    private Path resolve(String path) {
        return folder.resolve(path.replaceFirst("^/+", "")).normalize();
    }

    private byte[] list(String path) throws IOException {
        List<String> names = new ArrayList<>();
        Path dir = resolve(path);
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                files.map(f -> f.getFileName().toString()).sorted().forEach(names::add);
            }
        }
        return text(gson.toJson(names));
    }

    /**
     * The query parameters and, for a form post, the form fields.
     */
    private static Map<String, String> params(HttpExchange exchange, byte[] body) {
        Map<String, String> params = new HashMap<>();
        parseInto(params, exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            parseInto(params, new String(body, StandardCharsets.UTF_8));
        return params;
    }

    private static void parseInto(Map<String, String> params, String query) {
        if (query == null || query.isEmpty())
            return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- program

    /**
     * Options: -name (mDNS name), -dir (the robot's folder), -directport, -server (the REST server's
     * address, to fetch audio from).
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2)
            opts.put(args[i], args[i + 1]);
        RobotStub robot = new RobotStub(Paths.get(opts.getOrDefault("-dir", "reeti-files")),
                Integer.parseInt(opts.getOrDefault("-directport", String.valueOf(Constants.DEFAULT_DIRECT_REST_PORT))),
                opts.getOrDefault("-server", "http://127.0.0.1:" + Constants.DEFAULT_REST_PORT));
        robot.start();
        robot.announce(opts.getOrDefault("-name", Constants.ZEROCONF_REST_REETI_NAME));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                robot.stop();
            } catch (IOException e) {
                LOGGER.warn("Cannot stop", e);
            }
        }));
        Thread.currentThread().join();
    }
}
