/*
 * Audio-file payload for the named Reeti, giving a FileName, an AudioUrl and an Id.
 */
package de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands;

import de.peltezo.tools.reetirest.reetirestserver.gson.adapter.Required;

public class ReetiAudioFileData implements ICommandData {

    @Required
    public String ReetiName;

    @Required
    public String FileName;

    @Required
    public Integer Id;

    /**
     * Volume and SyncLips are boxed and not marked Required, so either may be null.
     */
    public Float Volume;

    public Boolean SyncLips;

    @Required
    public String AudioUrl;
}
