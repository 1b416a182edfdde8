/*
 * Request payload that names a Reeti and an Id with no pose attached; both fields are marked
 * Required.
 */
package de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands;

import de.peltezo.tools.reetirest.reetirestserver.gson.adapter.Required;

public class ReetiPoseRequest implements ICommandData {

    @Required
    public String ReetiName;

    @Required
    public Integer Id;
}
