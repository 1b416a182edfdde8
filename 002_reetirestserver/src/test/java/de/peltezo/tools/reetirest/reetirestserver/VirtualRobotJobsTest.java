package de.peltezo.tools.reetirest.reetirestserver;

import static de.peltezo.tools.reetirest.reetirestserver.ServerFixture.HOST;
import static de.peltezo.tools.reetirest.reetirestserver.ServerFixture.await;
import static de.peltezo.tools.reetirest.reetirestserver.ServerFixture.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.peltezo.tools.reetirest.Constants;
import de.peltezo.tools.reetirest.api.Reeti;
import de.peltezo.tools.reetirest.stubs.VirtualRobotStub;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class VirtualRobotJobsTest {

    @Test
    void virtualRobotTakesCommandsUntilItCloses() throws Exception {
        ServerFixture.robot();
        VirtualRobotStub virtual = new VirtualRobotStub("v1", URI.create("ws://" + HOST + ":" + Constants.DEFAULT_REST_PORT + "/ws"));
        virtual.connect();
        await(() -> get("/connections").contains("{\"name\":\"v1\",\"type\":\"virtual\""), 5);

        Reeti reeti = new Reeti(HOST, "v1");
        reeti.say("Hallo");
        assertEquals(List.of("Hallo"), virtual.spoken);
        reeti.neckPan(-0.5f);
        assertEquals(-0.5f, reeti.getPose().neckPan);

        virtual.close();
        await(() -> !get("/connections").contains("v1"), 5);
    }
}
