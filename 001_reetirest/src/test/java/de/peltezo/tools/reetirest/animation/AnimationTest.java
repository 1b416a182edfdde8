/*
 * Checks Animation.join, which merges the tracks of several animations on absolute time, then
 * isEmpty and clear.
 */
package de.peltezo.tools.reetirest.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AnimationTest {

	@Test
	void joinMergesSharedTracksByTimeAndKeepsTheSources() {
		Animation a = new Animation();
		a.neckPan.keyframes.add(new Value(100, 0.1));
		a.neckPan.keyframes.add(new Value(200, 0.3));
		Animation b = new Animation();
		b.neckPan.keyframes.add(new Value(200, 0.2));
		b.eyeLidLeft.keyframes.add(new Value(150, 0.5));

		// Absolute times are a's neckPan at 100 and 300 and b's at 200. Merged in time order, this
		// gives 0.1, 0.2 and 0.3 with offsets of 100 each, and a duration of 300.
		Animation joined = Animation.join(List.of(a, b));

		assertEquals(List.of(0.1, 0.2, 0.3), joined.neckPan.keyframes.stream().map(v -> v.val).collect(Collectors.toList()));
		assertEquals(List.of(100, 100, 100), joined.neckPan.keyframes.stream().map(v -> v.offset).collect(Collectors.toList()));
		assertEquals(1, joined.eyeLidLeft.keyframes.size());
		assertEquals(300, joined.getDuration());
		// join must leave the offsets of the source animations unchanged.
		assertEquals(200, a.neckPan.keyframes.get(1).offset);
		assertEquals(200, b.neckPan.keyframes.get(0).offset);

		assertFalse(joined.isEmpty());
		joined.clear();
		assertTrue(joined.isEmpty());
	}
}
