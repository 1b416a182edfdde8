/*
 * Speech payload with Text and an Id for the named Reeti; Voice, Language, Volume and SyncLips are
 * optional.
 */
package de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands;

import de.peltezo.tools.reetirest.reetirestserver.gson.adapter.Required;

public class ReetiSpeechData implements ICommandData {

    @Required
    public String ReetiName;

    @Required
    public String Text;

    /**
     * The four unmarked fields below are reference types, so each one may be null.
     */
    public String Voice;

    public String Language;

    public Float Volume;

    public Boolean SyncLips;

    @Required
    public Integer Id;
}
