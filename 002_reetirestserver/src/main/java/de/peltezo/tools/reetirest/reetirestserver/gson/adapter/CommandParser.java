/*
 * Builds a Gson whose adapters read and write ICommandData polymorphically through a "__type"
 * property and write ReetiLedIndex as its bare integer id.
 */
package de.peltezo.tools.reetirest.reetirestserver.gson.adapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.peltezo.tools.reetirest.reetirestserver.ReetiLedIndex;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands.ICommandData;

/**
 * Gson Class for convert Json to ICommandData classes and vice versa.
 */
public class CommandParser {

    /**
     * Each call builds a new instance, and both adapters must be registered before create().
     */
    public static Gson getParser() {

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(ICommandData.class, new ICommandDataAdapter());
        builder.registerTypeAdapter(ReetiLedIndex.class, new ReetiLedIndexAdapter());
        return builder.create();
    }
}
