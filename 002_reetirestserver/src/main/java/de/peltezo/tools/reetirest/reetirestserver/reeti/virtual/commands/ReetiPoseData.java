/*
 * Pose payload that pairs the named Reeti and an Id with a Pose; all three fields are marked
 * Required.
 */
package de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands;

import de.peltezo.tools.reetirest.common.Pose;
import de.peltezo.tools.reetirest.reetirestserver.gson.adapter.Required;

public class ReetiPoseData implements ICommandData {

    @Required
    public String ReetiName;

    @Required
    public Integer Id;

    @Required
    public Pose Pose;
}
