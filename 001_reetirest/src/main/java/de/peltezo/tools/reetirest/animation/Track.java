/*
 * Ordered keyframes of one kind. JAXB names each element value, text or color by its runtime
 * class. getDuration sums the offsets, giving 0 when the track is empty.
 */
package de.peltezo.tools.reetirest.animation;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

public class Track<E extends Keyframe> {

	@XmlElements({
			@XmlElement(name = "value",
					type = Value.class),
			@XmlElement(name = "text",
					type = Text.class),
			@XmlElement(name = "color",
					type = ColorValue.class)
	})
	public List<E> keyframes = new ArrayList<>();

	public int getDuration() {
		int len = 0;
		for (E kf : keyframes)
			len += kf.offset;
		return len;
	}
}
