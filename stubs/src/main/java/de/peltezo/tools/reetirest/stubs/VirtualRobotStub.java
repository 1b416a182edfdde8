/*
 * Stand-in for the virtual (rendered) Reeti, a 3D client that this machine does not have. It is
 * not a renderer: it connects to the server's WebSocket /ws, registers its name, keeps a pose that
 * the commands change and answers each command in the server's JSON protocol.
 */
package de.peltezo.tools.reetirest.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.peltezo.tools.reetirest.Constants;
import de.peltezo.tools.reetirest.common.Color;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtualRobotStub implements WebSocket.Listener {
    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualRobotStub.class);

    private final Gson gson = new Gson();
    private final HttpClient http = HttpClient.newHttpClient();
    private final String name;
    private final URI server;
    private WebSocket socket;
    private final StringBuilder message = new StringBuilder();

    /** The current pose, as the protocol's JSON. */
    public volatile JsonObject pose = defaultPose();
    /** The texts the robot has spoken. */
    public final List<String> spoken = new CopyOnWriteArrayList<>();

    public VirtualRobotStub(String name, URI server) {
        this.name = name;
        this.server = server;
    }

    private JsonObject defaultPose() {
        return gson.toJsonTree(RobotStub.defaultPose()).getAsJsonObject();
    }

    public void connect() {
        socket = http.newWebSocketBuilder().buildAsync(server, this).join();
        send(data("ReetiData"));
        LOGGER.info("Virtual robot " + name + " registered at " + server);
    }

    public void close() {
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").join();
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence text, boolean last) {
        message.append(text);
        if (last) {
            handle(message.toString());
            message.setLength(0);
        }
        webSocket.request(1);
        return null;
    }

    private void handle(String json) {
        JsonObject command = JsonParser.parseString(json).getAsJsonObject();
        for (JsonElement element : command.getAsJsonArray("Data")) {
            JsonObject d = element.getAsJsonObject();
            String type = d.get("__type").getAsString();
            switch (type) {
                case "ReetiSpeechData":
                    spoken.add(d.get("Text").getAsString());
                    LOGGER.info("Says: " + d.get("Text").getAsString());
                    send(answer("SpeechFinished", "SpeechId", d));
                    break;
                case "ReetiAnimationData":
                    JsonObject moved = pose.deepCopy();
                    d.getAsJsonObject("EndPose").entrySet().forEach(e -> moved.add(e.getKey(), e.getValue()));
                    pose = moved;
                    LOGGER.info("Moves to " + d.get("EndPose") + " in " + d.get("Time") + " ms");
                    send(answer("AnimationFinished", "AnimationId", d));
                    break;
                case "SetDefaultPose":
                    pose = defaultPose();
                    LOGGER.info("Moves to the default pose");
                    send(answer("AnimationFinished", "AnimationId", d));
                    break;
                case "ReetiPoseRequest":
                    JsonObject poseData = answer("ReetiPoseData", "Id", d);
                    poseData.add("Pose", pose);
                    send(poseData);
                    break;
                case "ReetiAudioFileData":
                    String url = "http://" + server.getHost() + ":" + server.getPort() + d.get("AudioUrl").getAsString();
                    try {
                        byte[] audio = http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
                        LOGGER.info("Plays audio " + url + ": " + audio.length + " bytes");
                    } catch (Exception e) {
                        LOGGER.warn("Cannot fetch audio " + url, e);
                    }
                    send(answer("AudioFileFinished", "AudioFileId", d));
                    break;
                case "ReetiLedData":
                    JsonObject led = d.getAsJsonObject("ReetiLed");
                    JsonElement color = gson.toJsonTree(new Color(led.get("Red").getAsFloat(), led.get("Green").getAsFloat(), led.get("Blue").getAsFloat()));
                    int location = d.get("ReetiLedLocation").getAsInt();
                    JsonObject lit = pose.deepCopy();
                    // ReetiLedIndex ids: 0 both, 1 left, 2 right
                    if (location != 2)
                        lit.add("ledLeft", color);
                    if (location != 1)
                        lit.add("ledRight", color);
                    pose = lit;
                    LOGGER.info("LED " + location + " = " + color);
                    break;
                case "PingData":
                    break;
                default:
                    LOGGER.info("Ignores " + type);
            }
            send(data("ReetiIsReady"));
        }
    }

    private JsonObject data(String type) {
        JsonObject data = new JsonObject();
        data.addProperty("__type", type);
        data.addProperty("ReetiName", name);
        return data;
    }

    private JsonObject answer(String type, String idField, JsonObject request) {
        JsonObject data = data(type);
        data.add(idField, request.get("Id"));
        return data;
    }

    private synchronized void send(JsonObject data) {
        JsonObject command = new JsonObject();
        command.addProperty("Time", new Date().toString());
        command.add("Data", gson.toJsonTree(new JsonObject[] {data}));
        socket.sendText(command.toString(), true).join();
    }

    /**
     * Options: -name (the robot's name), -server (the server's WebSocket address).
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2)
            opts.put(args[i], args[i + 1]);
        VirtualRobotStub robot = new VirtualRobotStub(opts.getOrDefault("-name", Constants.ZEROCONF_REST_REETI_NAME),
                URI.create(opts.getOrDefault("-server", "ws://127.0.0.1:" + Constants.DEFAULT_REST_PORT + "/ws")));
        robot.connect();
        Runtime.getRuntime().addShutdownHook(new Thread(robot::close));
        Thread.currentThread().join();
    }
}
