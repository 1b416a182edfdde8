/*
 * Keyframe holding an LED Color; the color is written as a val attribute string made by toString
 * and read back through Color.parseString.
 */
package de.peltezo.tools.reetirest.animation;

import de.peltezo.tools.reetirest.common.Color;

import javax.xml.bind.annotation.XmlAttribute;

public class ColorValue extends Keyframe {

    @XmlAttribute(name = "val") String getAttribute() {
        return val.toString();
    }

    /**
     * Copies the parsed components into the existing Color object rather than replacing it.
     */
    void setAttribute(String s) {
        Color c = Color.parseString(s);
        val.r = c.r;
        val.g = c.g;
        val.b = c.b;
    }

    public transient Color val = new Color();

	public ColorValue() {
	}

	public ColorValue(int offset, Color val) {
		super(offset);
		this.val = val;
	}
}
