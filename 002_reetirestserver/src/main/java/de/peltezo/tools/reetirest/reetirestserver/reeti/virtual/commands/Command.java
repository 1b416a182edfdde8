/*
 * Wraps a batch of ICommandData payloads with a Time string.
 */
package de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands;

import de.peltezo.tools.reetirest.reetirestserver.gson.adapter.Required;

public class Command {

    @Required
    public String Time;

    /**
     * Declared as the interface type, so one array can hold any mix of payloads.
     */
    @Required
    public ICommandData[] Data;

}
