/*
 * Pair of floats with public, mutable fields and only the default constructor.
 */
package de.peltezo.tools.reetirest.common;

public class Vector2 {
    public float x, y;
}
