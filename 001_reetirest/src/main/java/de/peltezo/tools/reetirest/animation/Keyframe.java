/*
 * Base of every keyframe; offset is the time since the previous keyframe in its track.
 */
package de.peltezo.tools.reetirest.animation;

import javax.xml.bind.annotation.XmlAttribute;

public abstract class Keyframe {

	@XmlAttribute
	public int offset;

	public Keyframe() {
	}

	public Keyframe(int offset) {
		this.offset = offset;
	}

}
