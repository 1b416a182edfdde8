/*
 * Keyframe with one double in the val attribute, used by fifteen Animation tracks.
 */
package de.peltezo.tools.reetirest.animation;

import javax.xml.bind.annotation.XmlAttribute;

public class Value extends Keyframe {

	@XmlAttribute
	public double val;

	public Value() {
	}

	public Value(int offset, double val) {
		super(offset);
		this.val = val;
	}
}
