/*
 * Starts the robot stub and the REST server once per test JVM. Gives tests small helpers for HTTP
 * calls with query parameters and for polling a condition until it holds.
 */
package de.peltezo.tools.reetirest.reetirestserver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.HttpRequest;

import de.peltezo.tools.reetirest.Constants;
import de.peltezo.tools.reetirest.stubs.RobotStub;

import java.net.InetAddress;
import java.nio.file.Files;

import spark.Spark;

/**
 * One server per test JVM on the default ports, with the robot stand-in connected as "r1".
 */
final class ServerFixture {
    /**
     * The loopback address as text, used both in the server URL and as the robot's address for
     * /connect.
     */
    static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
    static final String BASE = "http://" + HOST + ":" + Constants.DEFAULT_REST_PORT;

    private static RobotStub robot;

    /**
     * Synchronized lazy start. The stub must listen before the server connects r1, and
     * awaitInitialization blocks until Spark serves, so /connect cannot race the start-up.
     */
    static synchronized RobotStub robot() throws Exception {
        if (robot == null) {
            robot = new RobotStub(Files.createTempDirectory("reeti"), Constants.DEFAULT_DIRECT_REST_PORT, BASE);
            robot.start();
            ReetiRemoteRest.init(new String[0]);
            Spark.awaitInitialization();
            post("/connect", "ip", HOST, "rname", "r1", "language", "German", "voice", "Stefan");
        }
        return robot;
    }

    static String post(String path, String... params) throws UnirestException {
        // getHttpRequest exposes the POST as a plain request, so send can add query-string
        // parameters the same way as for GET.
        return send(Unirest.post(BASE + path).getHttpRequest(), params);
    }

    static String get(String path, String... params) throws UnirestException {
        return send(Unirest.get(BASE + path), params);
    }

    /**
     * params are name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
     * missing value.
     */
    private static String send(HttpRequest request, String... params) throws UnirestException {
        for (int i = 0; i < params.length; i += 2)
            request.queryString(params[i], params[i + 1]);
        return request.asString().getBody();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 100 ms, up to seconds × 10 times, then asserts once more; for example, 5 s
     * allows at most 50 sleeps.
     */
    static void await(Condition condition, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10 && !condition.holds(); i++)
            Thread.sleep(100);
        assertTrue(condition.holds());
    }
}
