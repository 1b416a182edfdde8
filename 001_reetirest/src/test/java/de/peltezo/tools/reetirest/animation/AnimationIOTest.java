/*
 * Checks that AnimationIO writes an animation to XML and reads it back with the same keyframes,
 * values and duration. It also checks that Main writes a test.xml that reads back, and that
 * malformed XML gives null instead of throwing.
 */
package de.peltezo.tools.reetirest.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.peltezo.tools.reetirest.common.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class AnimationIOTest {

	@Test
	void xmlRoundTripKeepsTracks() {
		Animation a = new Animation();
		a.neckPan.keyframes.add(new Value(250, 0.5));
		a.neckPan.keyframes.add(new Value(500, -0.25));
		a.tts.keyframes.add(new Text(100, "Hallo Welt"));
		a.ledLeft.keyframes.add(new ColorValue(300, new Color(1f, 0.5f, 0f)));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AnimationIO.toXml(a, out);
		Animation b = AnimationIO.fromXml(new ByteArrayInputStream(out.toByteArray()));

		assertEquals(2, b.neckPan.keyframes.size());
		assertEquals(-0.25, b.neckPan.keyframes.get(1).val);
		assertEquals(500, b.neckPan.keyframes.get(1).offset);
		assertEquals("Hallo Welt", b.tts.keyframes.get(0).text);
		assertEquals(new Color(1f, 0.5f, 0f), b.ledLeft.keyframes.get(0).val);
		// The test expects getDuration to add up a track's offsets and to take the longest track:
		// the neck's 250 + 500 = 750 beats tts at 100 and the LED at 300.
		assertEquals(750, b.getDuration());
		assertEquals(a.getDuration(), b.getDuration());
	}

	@Test
	void mainWritesTestXmlAndReadsItBack() throws Exception {
		// Main writes test.xml into the working directory; the finally block deletes it even when
		// an assertion fails.
		File file = new File("test.xml");
		try {
			Main.main(new String[0]);
			try (FileInputStream in = new FileInputStream(file)) {
				Animation a = AnimationIO.fromXml(in);
				assertEquals(10, a.eyeLeftPan.keyframes.size());
				assertEquals(2500, a.getDuration());
			}
		} finally {
			file.delete();
		}
	}

	@Test
	void brokenXmlGivesNull() {
		// The XML stops after an open element, so parsing cannot succeed; the expected result is
		// null, not an exception.
		assertNull(AnimationIO.fromXml(new ByteArrayInputStream("<animation><neckPan>".getBytes(StandardCharsets.UTF_8))));
	}
}
