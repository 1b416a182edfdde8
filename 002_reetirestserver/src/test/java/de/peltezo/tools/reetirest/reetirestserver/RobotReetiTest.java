/*
 * Builds RobotReeti directly with Args other than the server's and runs it against the same robot
 * stub. Connecting must fail when the robot's config cannot be fetched. With delayed responses
 * off, face tracking must still move the neck after a command.
 */
package de.peltezo.tools.reetirest.reetirestserver;

import static de.peltezo.tools.reetirest.reetirestserver.ServerFixture.HOST;
import static de.peltezo.tools.reetirest.reetirestserver.ServerFixture.await;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peltezo.tools.reetirest.Constants;
import de.peltezo.tools.reetirest.reetirestserver.program.Args;
import de.peltezo.tools.reetirest.reetirestserver.reeti.robot.RobotReeti;
import de.peltezo.tools.reetirest.stubs.RobotStub;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * RobotReeti with other options than the server's, against the robot stand-in.
 */
class RobotReetiTest {

    @Test
    void connectFailsWithoutTheRobotsConfig() throws Exception {
        // Called only so that the stub's URBI console is listening.
        ServerFixture.robot();
        // the URBI console answers, but no direct REST server listens on this port
        RobotReeti reeti = new RobotReeti(HOST, "noconfig", "German", "Stefan", new Args(new String[] {"-directport", "31958"}));
        // Nothing listens on port 31958, so the config request fails and connect reports false.
        assertFalse(reeti.connect());
    }

    @Test
    void withoutDelayedResponsesGazeResumesAfterACommand() throws Exception {
        RobotStub robot = ServerFixture.robot();
        // Args reads options as name, value pairs; here delayed responses are turned off.
        RobotReeti reeti = new RobotReeti(HOST, "nodelay", "German", "Stefan", new Args(new String[] {"-delayresp", "false"}));
        assertTrue(reeti.connect());

        reeti.setGazeEnabled(true);
        reeti.sendUrbiCommand("Global.servo.neckRotat=60 smooth: 0.1|");
        // Waits up to 5 s for the command to reach the stub before any face packet is sent.
        await(() -> robot.servos.get("neckRotat") == 60f, 5);
        byte[] faces = "left: 20 0 1\nright: 20 0 1".getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Face packets go out every 200 ms, up to 50 times, until the neck leaves 60; gaze is
            // expected to take over again after the command.
            for (int i = 0; i < 50 && robot.servos.get("neckRotat") == 60f; i++) {
                udp.send(new DatagramPacket(faces, faces.length, InetAddress.getLoopbackAddress(), Constants.FACETRACK_PORT));
                Thread.sleep(200);
            }
        } finally {
            reeti.setGazeEnabled(false);
        }
        assertNotEquals(60f, robot.servos.get("neckRotat"));
        reeti.disconnect();
    }
}
