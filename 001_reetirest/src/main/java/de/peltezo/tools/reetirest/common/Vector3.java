/*
 * Three floats with public, mutable fields, all set by its one constructor.
 */
package de.peltezo.tools.reetirest.common;

public class Vector3 {
    public float x, y, z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
