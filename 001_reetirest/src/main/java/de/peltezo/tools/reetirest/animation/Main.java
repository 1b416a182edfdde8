/*
 * Writes ten eyeLeftPan keyframes, each 250 after the previous one with a random value in [-1, 1),
 * to test.xml in the working directory. It then reads the file back and discards the result.
 */
package de.peltezo.tools.reetirest.animation;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Random;

public class Main {

	public static void main(String[] args) {
		try {
			Random rand = new Random();
			Animation a = new Animation();
			for (int i = 0; i < 10; i++) {
				a.eyeLeftPan.keyframes.add(new Value(250, -1 + rand.nextDouble() * 2));
			}

			AnimationIO.toXml(a, new FileOutputStream("test.xml"));
			AnimationIO.fromXml(new FileInputStream("test.xml"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
