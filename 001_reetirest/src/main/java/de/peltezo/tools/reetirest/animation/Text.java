/*
 * Keyframe carrying a string in the text attribute; Animation uses it for tts.
 */
package de.peltezo.tools.reetirest.animation;

import javax.xml.bind.annotation.XmlAttribute;

public class Text extends Keyframe {

	@XmlAttribute
	public String text;

	public Text() {
	}

	public Text(int offset, String text) {
		super(offset);
		this.text = text;
	}
}
