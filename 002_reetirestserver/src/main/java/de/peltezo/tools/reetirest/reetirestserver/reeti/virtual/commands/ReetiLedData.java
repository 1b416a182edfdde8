/*
 * LED payload for the named Reeti: which LED location, a ReetiLed value and an optional Intensity.
 */
package de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands;

import de.peltezo.tools.reetirest.reetirestserver.ReetiLedIndex;
import de.peltezo.tools.reetirest.reetirestserver.gson.adapter.Required;
import de.peltezo.tools.reetirest.reetirestserver.reeti.ReetiLed;

public class ReetiLedData implements ICommandData {

    @Required
    public String ReetiName;

    @Required
    public ReetiLedIndex ReetiLedLocation;

    @Required
    public ReetiLed ReetiLed;

    /**
     * The field is boxed and not marked Required, so it is null when omitted.
     */
    public Float Intensity;
}
