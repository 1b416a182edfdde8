/*
 * Payload that carries only a Reeti name, as an ICommandData.
 */
package de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands;

import de.peltezo.tools.reetirest.reetirestserver.gson.adapter.Required;

public class ReetiData implements ICommandData {

    @Required
    public String ReetiName;
}
