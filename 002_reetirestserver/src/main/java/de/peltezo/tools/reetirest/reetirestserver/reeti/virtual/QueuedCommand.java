/*
 * Wraps one command bound for a virtual robot together with the id its result will carry. A caller
 * that wants the outcome gets a future, which whoever sends the command completes.
 */
package de.peltezo.tools.reetirest.reetirestserver.reeti.virtual;

import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands.ICommandData;

import java.util.concurrent.CompletableFuture;

public class QueuedCommand {

    public ICommandData toSendCmdData;

    public CompletableFuture<ICommandData> responseCmdDataFuture;

    public int cmdID;

    public QueuedCommand(ICommandData cmdData, int cmdID)
    {
        this(cmdData,cmdID,false);
    }

    public QueuedCommand(ICommandData cmdData, int cmdID, boolean waitingForResponse){
        this.toSendCmdData = cmdData;
        // Only callers that wait get a future; a null future marks a command sent without handing
        // any result back.
        this.responseCmdDataFuture = waitingForResponse ? new CompletableFuture<>() : null;
        this.cmdID = cmdID;
    }

    public boolean isClientWaitingForResponse()
    {
        return responseCmdDataFuture != null;
    }

}
