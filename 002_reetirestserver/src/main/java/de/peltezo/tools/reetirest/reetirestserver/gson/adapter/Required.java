package de.peltezo.tools.reetirest.reetirestserver.gson.adapter;

/**
 * Marker annotation for required fields.
 */
public @interface Required {
}
