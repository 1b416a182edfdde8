package de.peltezo.tools.reetirest.reetirestserver.reeti;

/**
 * Representation of the reeti led color.
 */
public class ReetiLed {
    /**
     * Boxed fields, so unset channels are null.
     */
    public Float Red;
    public Float Green;
    public Float Blue;
}
