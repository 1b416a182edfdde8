/*
 * ICommandData payload with no fields, so an instance carries nothing beyond its type.
 */
package de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands;

public class PingData implements ICommandData {
}
