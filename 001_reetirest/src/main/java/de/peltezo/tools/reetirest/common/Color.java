package de.peltezo.tools.reetirest.common;

import java.util.Objects;

/**
 * RGB colour, each component in 0..1. toString writes "r,g,b", which parseString reads back, so a
 * colour travels as one query value or XML attribute.
 */
public class Color {
    public float r, g, b;

    public Color() {
    }

    public Color(float r, float g, float b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    /**
     * Needs at least three comma-separated floats, as toString writes them, e.g. "1.0,0.5,0.0".
     * Fewer parts throw ArrayIndexOutOfBoundsException, and extra parts are ignored.
     */
    public static Color parseString(String s) {
        String[] parts = s.split(",");
        return new Color(Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[1].trim()), Float.parseFloat(parts[2].trim()));
    }

    @Override
    public String toString() {
        return r + "," + g + "," + b;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Color))
            return false;
        Color c = (Color) o;
        // Float.compare counts NaN as equal to itself and -0.0 as unequal to 0.0, which keeps
        // equals consistent with hashCode.
        return Float.compare(r, c.r) == 0 && Float.compare(g, c.g) == 0 && Float.compare(b, c.b) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(r, g, b);
    }
}
