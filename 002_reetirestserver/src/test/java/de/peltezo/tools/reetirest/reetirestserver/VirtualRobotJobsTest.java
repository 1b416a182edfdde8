/*
 * Tests the virtual robot path. A WebSocket stub joins the server and takes commands until it
 * closes. VirtualReeti, fed fake sessions, must not leave callers waiting when a send fails or the
 * robot goes away.
 */
package de.peltezo.tools.reetirest.reetirestserver;

import static de.peltezo.tools.reetirest.reetirestserver.ServerFixture.HOST;
import static de.peltezo.tools.reetirest.reetirestserver.ServerFixture.await;
import static de.peltezo.tools.reetirest.reetirestserver.ServerFixture.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peltezo.tools.reetirest.Constants;
import de.peltezo.tools.reetirest.api.Reeti;
import de.peltezo.tools.reetirest.reetirestserver.program.Args;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.VirtualReeti;
import de.peltezo.tools.reetirest.stubs.VirtualRobotStub;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.junit.jupiter.api.Test;

class VirtualRobotJobsTest {

    @Test
    void virtualRobotTakesCommandsUntilItCloses() throws Exception {
        // Also starts the server that the WebSocket stub connects to.
        ServerFixture.robot();
        // /ws on the REST port is where the virtual robot registers under the name v1.
        VirtualRobotStub virtual = new VirtualRobotStub("v1", URI.create("ws://" + HOST + ":" + Constants.DEFAULT_REST_PORT + "/ws"));
        virtual.connect();
        // Registration happens asynchronously, so the connection list is polled for a virtual
        // entry.
        await(() -> get("/connections").contains("{\"name\":\"v1\",\"type\":\"virtual\""), 5);

        Reeti reeti = new Reeti(HOST, "v1");
        reeti.say("Hallo");
        // The test expects say to have reached the stub by the time it returns.
        assertEquals(List.of("Hallo"), virtual.spoken);
        reeti.neckPan(-0.5f);
        assertEquals(-0.5f, reeti.getPose().neckPan);

        virtual.close();
        // Closing the socket must remove v1 from the server's connections.
        await(() -> !get("/connections").contains("v1"), 5);
    }

    @Test
    void waitingCallersReturnWhenSendingFailsOrTheRobotDisconnects() throws Exception {
        Args args = new Args(new String[0]);
        AtomicInteger sends = new AtomicInteger();
        // Every send throws, as with a lost connection, and sends counts the attempts.
        VirtualReeti failing = new VirtualReeti("v2", session(text -> {
            sends.incrementAndGet();
            throw new IOException("connection lost");
        }), args);
        failing.connect();
        // Both calls must return false within 5 s, and both must have tried to send, so one
        // failure neither blocks nor skips the next call.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            assertFalse(failing.say(null, null, 1f, "Hallo", false));
            assertFalse(failing.say(null, null, 1f, "Hallo", false));
        });
        assertEquals(2, sends.get());
        failing.disconnect();

        CountDownLatch sent = new CountDownLatch(1);
        // This sender takes the text but no answer ever comes, so say keeps waiting.
        VirtualReeti silent = new VirtualReeti("v3", session(text -> sent.countDown()), args);
        silent.connect();
        // say runs on another thread. The latch shows the text went out before disconnect, after
        // which the waiting call must end with false.
        CompletableFuture<Boolean> said = CompletableFuture.supplyAsync(() -> silent.say(null, null, 1f, "Hallo", false));
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        silent.disconnect();
        assertFalse(said.get(5, TimeUnit.SECONDS));
    }

    interface Sender {
        void sendString(String text) throws IOException;
    }

    /**
     * A WebSocket session whose remote end hands each text to the sender and never answers.
     */
    static Session session(Sender sender) {
        // Dynamic proxies: sendString is forwarded to the sender and every other call returns
        // null. A method with a primitive return type throws NullPointerException on that null, so
        // any further Session call made by VirtualReeti needs handling here.
        RemoteEndpoint remote = (RemoteEndpoint) Proxy.newProxyInstance(Sender.class.getClassLoader(), new Class<?>[] {RemoteEndpoint.class}, (proxy, method, params) -> {
            if (method.getName().equals("sendString"))
                sender.sendString((String) params[0]);
            return null;
        });
        return (Session) Proxy.newProxyInstance(Sender.class.getClassLoader(), new Class<?>[] {Session.class},
                (proxy, method, params) -> method.getName().equals("getRemote") ? remote : null);
    }
}
