/*
 * Reports that the named Reeti finished animation AnimationId, as an ICommandData entry.
 */
package de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands;

import de.peltezo.tools.reetirest.reetirestserver.gson.adapter.Required;

public class AnimationFinished implements ICommandData {

    @Required
    public String ReetiName;

    @Required
    public Integer AnimationId;

}
