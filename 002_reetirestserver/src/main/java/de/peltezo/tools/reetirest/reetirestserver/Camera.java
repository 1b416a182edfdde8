package de.peltezo.tools.reetirest.reetirestserver;

/**
 * Which camera to choose for taking pictures
 *
 */
public enum Camera {
    /**
     * Only these two values exist, so callers pick exactly one camera per picture.
     */
    LEFT,
    RIGHT
}
