/*
 * Payload that names a Reeti and is built only through its package-private constructor.
 */
package de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands;

import de.peltezo.tools.reetirest.reetirestserver.gson.adapter.Required;

public class ReetiIsReady implements ICommandData {

    @Required
    public String ReetiName;

    /**
     * This is the only constructor, so the class has no no-arg constructor.
     */
    ReetiIsReady(String reetiName)
    {
        ReetiName = reetiName;
    }
}
