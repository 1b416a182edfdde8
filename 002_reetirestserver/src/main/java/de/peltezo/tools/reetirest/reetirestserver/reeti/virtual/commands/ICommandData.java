/*
 * Empty marker interface that lets every payload type share the array type of Command.Data.
 */
package de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands;

public interface ICommandData {
}
