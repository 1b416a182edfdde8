/*
 * Handles one WebSocket connection from a virtual robot client and routes its JSON messages to the
 * shared robot manager. Each text message is parsed into a Command whose Data array may mix
 * registrations, command results and ready signals, and each entry is dispatched by its runtime
 * type. Names registered through this connection are remembered, so closing or failing the socket
 * removes exactly those robots from the manager. The parser is set up in onWebSocketConnect, so
 * text handling relies on that call coming first.
 */
package de.peltezo.tools.reetirest.reetirestserver.reeti.virtual;

import com.google.gson.Gson;

import de.peltezo.tools.reetirest.reetirestserver.ReetiRemoteRest;
import de.peltezo.tools.reetirest.reetirestserver.gson.adapter.CommandParser;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands.AnimationFinished;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands.AudioFileFinished;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands.Command;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands.ICommandData;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands.ReetiData;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands.ReetiIsReady;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands.ReetiPoseData;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands.SpeechFinished;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;

public class SocketConnection implements WebSocketListener {

    /**
     * Robot names this connection registered successfully; results and ready signals for any other
     * name are ignored.
     */
    private final List<String> myReetiNames = new ArrayList<>();
    private Gson gson;
    private Session session;

    public SocketConnection(){

    }

    @Override
    public void onWebSocketBinary(byte[] payload, int offset, int len) {

    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        removeAllReetis();
    }

    @Override
    public void onWebSocketConnect(Session session) {
        this.session = session;
        this.gson = CommandParser.getParser();
    }

    @Override
    public void onWebSocketError(Throwable cause) {
        removeAllReetis();
    }

    /**
     * Looks the robot up again for every result, since it may have been removed meanwhile; a null
     * lookup drops the result silently.
     */
    private void newCmdResponseForReeti(String reetiName, Integer id, ICommandData cmdData)
    {
        if(!myReetiNames.contains(reetiName))
            return;
        VirtualReeti reeti = ReetiRemoteRest.reetiManager.getVirtualReeti(reetiName);
        if(reeti!=null)
            reeti.newCmdResponseFromReeti(id,cmdData);
    }

    private void reetiReadyCommand(String reetiName, ReetiIsReady cmdData)
    {
        if(!myReetiNames.contains(reetiName))
            return;
        VirtualReeti reeti = ReetiRemoteRest.reetiManager.getVirtualReeti(reetiName);
        if(reeti!=null)
            reeti.virtualReetiSendedReady();
    }

    @Override
    public void onWebSocketText(String message) {
        Command cmd = gson.fromJson(message, Command.class);

        for(ICommandData cmdData: cmd.Data)
        {
            if(cmdData instanceof ReetiData)
            {
                // Only a name the manager accepted is tracked, so after a rejected registration
                // later messages for that name are dropped and closing does not remove it.
                boolean success = ReetiRemoteRest.reetiManager.addVirtualReeti(((ReetiData) cmdData).ReetiName,session);
                if(success)
                    myReetiNames.add(((ReetiData) cmdData).ReetiName);
            }else if(cmdData instanceof ReetiPoseData){
                // Pose data and the three finished messages below are matched to the waiting
                // command by their id field.
                newCmdResponseForReeti(((ReetiPoseData) cmdData).ReetiName,((ReetiPoseData) cmdData).Id,cmdData);
            }else if(cmdData instanceof  AnimationFinished)
                newCmdResponseForReeti(((AnimationFinished) cmdData).ReetiName,((AnimationFinished) cmdData).AnimationId,cmdData);
            else if(cmdData instanceof SpeechFinished)
                newCmdResponseForReeti(((SpeechFinished) cmdData).ReetiName,((SpeechFinished) cmdData).SpeechId,cmdData);
            else if(cmdData instanceof AudioFileFinished)
                    newCmdResponseForReeti(((AudioFileFinished) cmdData).ReetiName,((AudioFileFinished) cmdData).AudioFileId,cmdData);
            else if(cmdData instanceof  ReetiIsReady)
                reetiReadyCommand(((ReetiIsReady) cmdData).ReetiName,((ReetiIsReady) cmdData));

        }

    }

    private void removeAllReetis()
    {
        for (String reetiName: myReetiNames) {
            ReetiRemoteRest.reetiManager.removeVirtualReeti(reetiName);
        }
        // Clearing the list means a close that follows an error finds nothing left to remove.
        myReetiNames.clear();
    }
}
