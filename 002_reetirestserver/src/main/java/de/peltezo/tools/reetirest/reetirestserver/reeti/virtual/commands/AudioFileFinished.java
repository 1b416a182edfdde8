/*
 * Reports that the named Reeti finished audio file AudioFileId, as an ICommandData entry.
 */
package de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands;

import de.peltezo.tools.reetirest.reetirestserver.gson.adapter.Required;

public class AudioFileFinished implements ICommandData {

    @Required
    public String ReetiName;

    @Required
    public Integer AudioFileId;

    /**
     * The no-arg constructor is package-private, so code outside this package can create an
     * instance only through reflection.
     */
    AudioFileFinished(){

    }
}
