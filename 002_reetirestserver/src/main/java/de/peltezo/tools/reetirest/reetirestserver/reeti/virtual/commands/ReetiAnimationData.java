/*
 * Animation payload for the named Reeti: an EndPose, an optional StartPose, a Time and an Id.
 */
package de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands;

import de.peltezo.tools.reetirest.common.Pose;
import de.peltezo.tools.reetirest.reetirestserver.gson.adapter.Required;

public class ReetiAnimationData implements ICommandData{

    @Required
    public String ReetiName;

    @Required
    public Pose EndPose;

    /**
     * Unlike the other fields, this one is not marked Required, so it may be null.
     */
    public Pose StartPose;

    /**
     * The field is a boxed Float, so if it is absent it is null, not 0.
     */
    @Required
    public Float Time;

    @Required
    public Integer Id;
}
