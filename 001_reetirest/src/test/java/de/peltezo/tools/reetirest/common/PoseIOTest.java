/*
 * Checks that a pose survives a JSON round trip through PoseIO and that joints left unset come
 * back null.
 */
package de.peltezo.tools.reetirest.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PoseIOTest {

    @Test
    void jsonRoundTripKeepsSetJointsOnly() {
        Pose pose = new Pose();
        pose.neckPan = 0.5f;
        pose.eyeLidLeft = 0.75f;
        pose.ledLeft = new Color(0f, 0f, 1f);

        // Only three fields are set; neckTilt and ledRight must not pick up a default value.
        Pose read = PoseIO.fromJson(PoseIO.toJson(pose));

        assertEquals(0.5f, read.neckPan);
        assertEquals(0.75f, read.eyeLidLeft);
        assertEquals(new Color(0f, 0f, 1f), read.ledLeft);
        assertNull(read.neckTilt);
        assertNull(read.ledRight);
    }
}
