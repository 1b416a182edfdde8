/*
 * Runs the server's robot jobs end to end. The shared fixture starts the robot stub and the server
 * once, and each test drives robot r1 through the client Reeti or through raw HTTP. The test then
 * reads the stub's servos, LEDs, spoken texts, files and played audio to see what reached the
 * robot. robot and reeti are static and shared, so servo state carries over between tests, and
 * JUnit promises no order; tests that need a known start, such as lookAt, reset the pose first.
 */
package de.peltezo.tools.reetirest.reetirestserver;

import static de.peltezo.tools.reetirest.reetirestserver.ServerFixture.BASE;
import static de.peltezo.tools.reetirest.reetirestserver.ServerFixture.HOST;
import static de.peltezo.tools.reetirest.reetirestserver.ServerFixture.await;
import static de.peltezo.tools.reetirest.reetirestserver.ServerFixture.get;
import static de.peltezo.tools.reetirest.reetirestserver.ServerFixture.post;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;

import de.peltezo.tools.reetirest.Constants;
import de.peltezo.tools.reetirest.Events;
import de.peltezo.tools.reetirest.animation.Animation;
import de.peltezo.tools.reetirest.animation.Value;
import de.peltezo.tools.reetirest.api.Reeti;
import de.peltezo.tools.reetirest.common.Color;
import de.peltezo.tools.reetirest.common.PoseIO;
import de.peltezo.tools.reetirest.common.Vector3;
import de.peltezo.tools.reetirest.reetirestserver.network.JmDnsDiscovery;
import de.peltezo.tools.reetirest.stubs.RobotStub;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server's jobs with the robot stand-in, driven through the client where it has the call.
 */
class RobotJobsTest {

    static RobotStub robot;
    static Reeti reeti;

    @BeforeAll
    static void connect() throws Exception {
        // ServerFixture.robot starts everything on its first call only, so this works whichever
        // test class runs first.
        robot = ServerFixture.robot();
        reeti = new Reeti(HOST, "r1");
    }

    @Test
    void indexPageAndConnections() throws Exception {
        HttpResponse<String> index = Unirest.get(BASE + "/").asString();
        assertEquals(200, index.getStatus());
        // The index page must carry a form that posts to /connect.
        assertTrue(index.getBody().contains("action=\"/connect\""));

        // r2 is a second name for the same stub; the connection list shows each name with its type
        // and address as JSON.
        assertEquals("true", post("/connect", "ip", HOST, "rname", "r2"));
        assertTrue(get("/connections").contains("{\"name\":\"r2\",\"type\":\"robot\",\"ip\":\"" + HOST + "\"}"));
        assertEquals("true", post("/disconnect", "rname", "r2"));
        assertFalse(get("/connections").contains("r2"));

        // no robot answers at this address
        assertEquals("false", post("/connect", "ip", "127.0.0.2", "rname", "r2"));
        assertFalse(get("/connections").contains("r2"));
    }

    @Test
    void singleMotor() {
        reeti.neckPan(0.5f);
        assertEquals(0.5f, reeti.getPose().neckPan);
        // The test expects neckPan 0.5 to reach servo neckRotat as 75, that is 50 + 0.5 × 50 on
        // the stub's 0..100 scale.
        assertEquals(75f, robot.servos.get("neckRotat"));
    }

    @Test
    void poseLedsDefaultPoseAndNeutralPosition() {
        reeti.led(new Color(1f, 0f, 0f), new Color(0f, 0f, 1f));
        // led takes left, then right: red lands on URBI index 2 (left) and blue on index 1
        // (right), each channel scaled from 0..1 to 0..1023.
        assertEquals(List.of(1023, 0, 0), robot.leds.get(2));
        assertEquals(List.of(0, 0, 1023), robot.leds.get(1));
        // A single colour must reach both eyes, so the two indices end up equal.
        reeti.led(0f, 1f, 0f);
        assertEquals(robot.leds.get(1), robot.leds.get(2));

        // Pose JSON may name only some joints: earLeft 0.3 becomes leftEar 30 (0.3 × 100), and
        // neckTilt reads back as it was sent.
        reeti.pose(new ByteArrayInputStream("{\"earLeft\":0.3,\"neckTilt\":-0.5}".getBytes(StandardCharsets.UTF_8)));
        assertEquals(30f, robot.servos.get("leftEar"));
        assertEquals(-0.5f, reeti.getPose().neckTilt);

        String defaultPose = PoseIO.toJson(reeti.defaultPose());
        // The client's default pose must match the one the stub serves on /config, and
        // neutralPosition must then move to exactly that pose.
        assertEquals(PoseIO.toJson(RobotStub.defaultPose()), defaultPose);
        reeti.neutralPosition();
        assertEquals(defaultPose, PoseIO.toJson(reeti.getPose()));
    }

    @Test
    void speech() {
        reeti.say("Hallo Welt");
        // The stub strips voice tags, so the last recorded text equals the plain input.
        assertEquals("Hallo Welt", robot.spoken.get(robot.spoken.size() - 1));
        // Cerevoice stays behind its licence check: no licence, no voices
        assertEquals("", String.join("", reeti.cerevoices()));
    }

    @Test
    void animation() throws Exception {
        Animation nod = new Animation();
        nod.neckTilt.keyframes.add(new Value(200, 0.5));
        nod.neckTilt.keyframes.add(new Value(200, -0.5));
        nod.earRight.keyframes.add(new Value(300, 0.8));
        reeti.playAnimation(nod);
        // The nod has two neckTilt keyframes of 200 ms each. The last one, -0.5, is where the head
        // stops: servo 50 - 0.5 × 50 = 25. earRight 0.8 gives 80.
        assertEquals(25f, robot.servos.get("neckTilt"));
        assertEquals(80f, robot.servos.get("rightEar"));
        assertEquals(-0.5f, reeti.getPose().neckTilt);
        // a malformed animation file sends nothing
        reeti.playAnimation("/broken-animation.xml");
        assertEquals(-0.5f, reeti.getPose().neckTilt);
        // volume and lipSync may be left out
        String xml = "<animation><neckTilt><value val=\"0.5\" offset=\"200\"/></neckTilt></animation>";
        // The /animation reply is the resulting pose as JSON, so its neckTilt is the animation's
        // last value, 0.5.
        assertEquals(0.5f, PoseIO.fromJson(post("/animation", "rname", "r1", "xml", xml)).neckTilt);
    }

    @Test
    void lookAt() {
        // Starts from the neutral pose, where neckPan is 0 and neckRotat is 50, so the asserted
        // changes come from lookAt alone.
        reeti.neutralPosition();
        reeti.lookAt(new Vector3(50f, 100f, 0f));
        assertTrue(reeti.getPose().neckPan > 0.1f);
        assertTrue(robot.servos.get("neckRotat") > 50f);
    }

    @Test
    void robotFilesAndPlayer() throws Exception {
        // The upload goes through the server as a multipart form field, lands in the stub's folder
        // under docs, and is then listed and read back by name.
        Path upload = Files.createTempFile("note", ".txt");
        Files.writeString(upload, "hello robot");
        String name = upload.getFileName().toString();
        String sent = Unirest.post(BASE + "/sendFile").field("rname", "r1").field("path", "docs").field("file", upload.toFile()).asString().getBody();
        assertEquals("true", sent);
        assertEquals("[\"" + name + "\"]", post("/getFiles", "rname", "r1", "path", "docs"));
        assertEquals("hello robot", post("/getFile", "rname", "r1", "file", "docs/" + name));

        // The stub writes a blank image in the format named by the extension, here PNG, so ImageIO
        // must be able to decode the returned bytes.
        assertEquals("true", post("/takePicture", "rname", "r1", "file", "shot.png"));
        byte[] picture = Unirest.post(BASE + "/getPicture").queryString("rname", "r1").queryString("file", "shot.png").asBinary().getRawBody().readAllBytes();
        assertNotNull(ImageIO.read(new ByteArrayInputStream(picture)));

        // The file is written straight into the stub's poses folder, bypassing the server, so the
        // list has to come from the robot side.
        Files.writeString(robot.folder.resolve("poses").resolve("wave"), "pose");
        assertEquals("[\"wave\"]", post("/getPoses", "rname", "r1"));
    }

    @Test
    void urbiCommandAndReadiness() throws Exception {
        // A raw URBI statement: the stub parses the servo assignment and stores 90 at once.
        assertEquals("true", post("/sendURBI", "rname", "r1", "command", "Global.servo.leftEar=90 smooth: 0.3;"));
        assertEquals(90f, robot.servos.get("leftEar"));
        assertEquals("true", post("/isReady", "rname", "r1"));

        // a reply that is neither the id nor the pose echo does not leave the sender waiting
        assertEquals("true", post("/connect", "ip", HOST, "rname", "r3"));
        // The stub's echo of a plain string literal answers "oops". The 10 s preemptive timeout
        // fails the test instead of hanging if the sender keeps waiting.
        assertEquals("true", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> post("/sendURBI", "rname", "r3", "command", "echo(\"oops\");")));
        post("/disconnect", "rname", "r3");
    }

    @Test
    void audioCacheAndSystemVolume() throws Exception {
        // These bytes are not a valid WAV; the cache must carry them unchanged, so the size the
        // stub records equals sound.length.
        byte[] sound = "RIFF not really a wave".getBytes(StandardCharsets.UTF_8);
        Reeti.CacheFile file = reeti.cache(new ByteArrayInputStream(sound), "sound.wav");
        // The stub plays by fetching the file from the server's /cache/get by uuid and recording
        // its length.
        reeti.playAudio(file);
        assertEquals(sound.length, robot.playedAudio.get(robot.playedAudio.size() - 1));
        // /audio/play also accepts the uuid directly as cacheFile.
        assertEquals("true", post("/audio/play", "rname", "r1", "cacheFile", file.uuid));
        assertArrayEquals(sound, Unirest.get(BASE + "/cache/get").queryString("uuid", file.uuid).asBinary().getRawBody().readAllBytes());
        // An unknown uuid must give 404.
        assertEquals(404, Unirest.get(BASE + "/cache/get").queryString("uuid", "unknown").asString().getStatus());

        // Set and read back through the stub's /sys/volume.
        reeti.sysVolume(0.3f);
        assertEquals(0.3f, reeti.sysVolume());
    }

    @Test
    void gazeFollowsFaces() throws Exception {
        // Records the servo before gaze starts. The loop sends the same face packet every 200 ms,
        // at most 50 times (about 10 s), and stops once neckRotat moves.
        float before = robot.servos.get("neckRotat");
        byte[] faces = "left: 20 0 1\nright: 20 0 1".getBytes(StandardCharsets.US_ASCII);
        reeti.setGazeEnabled(true);
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            for (int i = 0; i < 50 && robot.servos.get("neckRotat") == before; i++) {
                udp.send(new DatagramPacket(faces, faces.length, InetAddress.getLoopbackAddress(), Constants.FACETRACK_PORT));
                Thread.sleep(200);
            }
        } finally {
            // Gaze is switched off even on failure, so later tests see only the servo values they
            // set themselves.
            reeti.setGazeEnabled(false);
        }
        assertNotEquals(before, robot.servos.get("neckRotat"));
    }

    @Test
    void discoveryListsRobotsAndDropsUnreachableOnes() throws Exception {
        Events.bus.post(new JmDnsDiscovery.RobotResolved("alive", new InetAddress[] {InetAddress.getLoopbackAddress()}));
        Events.bus.post(new JmDnsDiscovery.RobotResolved("gone", new InetAddress[] {InetAddress.getByName("127.0.0.2")}));
        String available = get("/available");
        assertTrue(available.contains("{\"name\":\"alive\",\"ip\":\"" + HOST + "\"}"));
        // Both names are listed at first; the unreachable one must vanish within 15 s while the
        // reachable one stays.
        assertTrue(available.contains("\"gone\""));
        await(() -> !get("/available").contains("\"gone\""), 15);
        assertTrue(get("/available").contains("\"alive\""));
    }

    @Test
    void emptyFieldsAreRefused() throws Exception {
        // Without a file or a command, the server must answer false.
        assertEquals("false", post("/takePicture", "rname", "r1"));
        assertEquals("false", post("/sendURBI", "rname", "r1"));
    }
}
