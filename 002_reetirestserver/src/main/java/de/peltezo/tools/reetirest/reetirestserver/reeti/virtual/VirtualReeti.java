/*
 * Stands in for a robot that is reached over a WebSocket session, turning robot calls into JSON
 * commands sent to the remote client. Every call goes onto one blocking queue. A single worker
 * thread, started by connect, sends the commands in order, and for a command with a non-zero id it
 * blocks until newCmdResponseFromReeti stores a result with that id. Callers that asked to wait
 * block on the command's future, which the worker completes with the result or null. A ping thread
 * queues a keep-alive every ten seconds, and disconnect stops both threads and releases callers
 * still queued.
 */
package de.peltezo.tools.reetirest.reetirestserver.reeti.virtual;

import com.google.gson.Gson;

import de.peltezo.tools.reetirest.animation.Animation;
import de.peltezo.tools.reetirest.common.Pose;
import de.peltezo.tools.reetirest.reetirestserver.Camera;
import de.peltezo.tools.reetirest.reetirestserver.ReetiLedIndex;
import de.peltezo.tools.reetirest.reetirestserver.gson.adapter.CommandParser;
import de.peltezo.tools.reetirest.reetirestserver.program.Args;
import de.peltezo.tools.reetirest.reetirestserver.reeti.IReeti;
import de.peltezo.tools.reetirest.reetirestserver.reeti.ReetiLed;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands.Command;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands.ICommandData;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands.PingData;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands.ReetiAnimationData;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands.ReetiAudioFileData;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands.ReetiLedData;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands.ReetiPoseData;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands.ReetiPoseRequest;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands.ReetiSpeechData;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands.SetDefaultPose;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONArray;

public class VirtualReeti implements IReeti{

    /**
     * Id for commands whose result is never awaited; real ids come from incrementAndGet and start
     * at 1, so they do not collide with it.
     */
    private static Integer NO_RESPONSE_CMD_ID = 0;

    private String name;
    private String defLang;
    private String defVoice;
    private Session session;
    private Gson gson;
    private Args args;

    /**
     * Results keyed by command id; the map also serves as the monitor for the wait and notify
     * handshake between the socket thread and the queue worker.
     */
    private final ConcurrentHashMap<Integer, ICommandData> cmdResponses = new ConcurrentHashMap<>();
    private final BlockingQueue<QueuedCommand> commandSendQueue = new LinkedBlockingQueue<>();
    private Thread queueWorkerThread;

    private Thread pingThread;

    private final AtomicInteger idCounter = new AtomicInteger(0);
    /**
     * Starts true; the worker clears it after each send, pings included, and only a ReetiIsReady
     * message from the client sets it again.
     */
    private final AtomicBoolean isReady = new AtomicBoolean(true);

    public VirtualReeti(String name, Session session, Args args)
    {
        this.name = name;
        this.args=args;
        this.session = session;
        gson = CommandParser.getParser();
    }

    @Override
    public String getIp() {
        // Host name of the remote WebSocket peer; getHostName may perform a reverse lookup.
        return session.getRemoteAddress().getHostName();
    }

    @Override
    public void setGazeEnabled(boolean val) {
        //not available for virtual reeti
    }

    /**
     * Nothing is sent until this starts the worker; commands queued earlier wait and go out once
     * it runs.
     */
    @Override
    public boolean connect() throws Exception {
        queueWorkerThread = new Thread(this::commandQueueThreadWorker);
        queueWorkerThread.start();
        pingThread = new Thread(this::pingThreadWorker);
        pingThread.start();
        return true;
    }

    /**
     * Wraps all given entries in one Command stamped with the current time, serializes it with the
     * shared parser and sends it as a single text frame; a failed send throws IOException.
     */
    private void sendCommand(ICommandData ... cmdDatas) throws IOException {
        Command cmd = new Command();
        cmd.Data = cmdDatas;
        cmd.Time = (new Date()).toString();
        String cmdJson = gson.toJson(cmd);
        session.getRemote().sendString(cmdJson);
    }

    private ICommandData waitForCommandResponse(Integer id) throws InterruptedException {

        ICommandData response=null;
        // Holding the monitor from the first lookup through wait closes the gap in which a result
        // could arrive and notify before this thread waits; each notifyAll makes it recheck its
        // own id, and remove consumes the result so it is handed out once.
        synchronized (cmdResponses) {
            response = cmdResponses.remove(id);
            while (null == response) {
                cmdResponses.wait();
                response = cmdResponses.remove(id);
            }
        }
        return response;
    }

    /**
     * Interruption from disconnect ends the loop. A command whose send fails, or that is being
     * waited on at that moment, gets a null response.
     */
    private void commandQueueThreadWorker(){

           try{
            while (true){
                QueuedCommand queuedCommand = commandSendQueue.take();
                ICommandData response =null;
                try {
                    sendCommand(queuedCommand.toSendCmdData);

                    isReady.set(false);

                    // The worker waits here even when the caller did not ask for the result, so a
                    // command with an id holds back every later command until the client reports
                    // it done; id 0 skips the wait.
                    if (queuedCommand.cmdID != NO_RESPONSE_CMD_ID)
                        response = waitForCommandResponse(queuedCommand.cmdID);
                } catch (IOException e) {
                    //Send failed
                } finally {
                    // Only commands built with waitingForResponse have a future to complete.
                    if(queuedCommand.isClientWaitingForResponse())
                        queuedCommand.responseCmdDataFuture.complete(response);
                }
            }

           }catch (InterruptedException e) {
              //Terminating
           }
    }

    private void pingThreadWorker()
    {
        try{
            while (true){
                Thread.sleep(10000);
                // A ping carries id 0 and no future, so the worker sends it without waiting; while
                // it sits in the queue, isReady() reports false.
                commandSendQueue.add(new QueuedCommand(new PingData(), NO_RESPONSE_CMD_ID,false));
            }

        }catch (InterruptedException e) {
            //Terminating
        }
    }

    /**
     * Called by the socket handler when the client sends ReetiIsReady.
     */
    void virtualReetiSendedReady()
    {
        isReady.set(true);
    }

    void newCmdResponseFromReeti(Integer id, ICommandData cmdData)
    {
        // Stores the result and wakes the waiting worker, which takes it only if the id matches
        // the command it is handling.
        synchronized (cmdResponses) {
            cmdResponses.put(id, cmdData);
            cmdResponses.notifyAll();
        }
    }

    private Integer getNextIdForCommand()
    {
        return idCounter.incrementAndGet();
    }

    @Override
    public String getRname() {
        return name;
    }

    @Override
    public String getDefLang() {
        return defLang;
    }

    @Override
    public void setDefLang(String defLang) {
        this.defLang = defLang;
    }

    @Override
    public String getDefVoice() {
        return defVoice;
    }

    @Override
    public void setDefVoice(String defVoice) {
        this.defVoice = defVoice;
    }

    @Override
    public Pose getDefPose() {
        return null;
    }

    @Override
    public boolean isReady() {
        // True only when the client last reported ready and nothing is queued; the command
        // currently being sent or awaited is already off the queue, so the flag alone covers it.
        return isReady.get() && commandSendQueue.isEmpty();
    }

    @Override
    public boolean disconnect() throws Exception {

        // The worker is interrupted first so it stops taking commands; interrupting it while it
        // waits for a result makes its finally block complete that command's future with null.
        if(queueWorkerThread.isAlive()) {
            queueWorkerThread.interrupt();
            queueWorkerThread.join();
        }

        if(pingThread.isAlive()){
            pingThread.interrupt();
            pingThread.join();
        }

        // Commands still queued were never sent; completing their futures with null lets blocked
        // callers return false or null.
        for (QueuedCommand queueCmd: commandSendQueue) {
            if(queueCmd.isClientWaitingForResponse())
                queueCmd.responseCmdDataFuture.complete(null);
        }

        return true;
    }

    @Override
    public boolean say(String lang, String voice, float volume, String text, Boolean lipSync) {
        ReetiSpeechData cmdData = new ReetiSpeechData();
        cmdData.ReetiName = this.name;
        cmdData.Text = text;
        cmdData.SyncLips = lipSync;
        cmdData.Volume = volume;
        cmdData.Voice = voice;
        cmdData.Language = lang;
        cmdData.Id = getNextIdForCommand();

        // With delayed responses on, the caller blocks until SpeechFinished with this id arrives,
        // otherwise it returns once the command is queued; for example, with delayed responses on,
        // a disconnect mid-speech yields a null response and false.
        ICommandData response = sendDataCommandAndWaitReponseIfNeeded(cmdData,cmdData.Id, args.isDelayedResponse());

        return !args.isDelayedResponse() || null!=response;
    }

    /**
     * Queues the command and, if waiting was requested, blocks on its future; an interrupted or
     * failed get returns null, the same as a command the worker gave up on. Returns null at once
     * when not waiting.
     */
    private ICommandData sendDataCommandAndWaitReponseIfNeeded(ICommandData cmdData, int id, boolean waitingForResponse)
    {
        QueuedCommand queueCmd = new QueuedCommand(cmdData,id,waitingForResponse);
        commandSendQueue.add(queueCmd);
        if(queueCmd.isClientWaitingForResponse()) {
            ICommandData response = null;
            try {
                response= queueCmd.responseCmdDataFuture.get();
            }catch (Exception e){
                //Terminated
            }
            return response;
        }

        return null;
    }

    @Override
    public boolean ledColor(ReetiLedIndex index, float red, float green, float blue, float intensity) {
        ReetiLedData cmdData = new ReetiLedData();
        cmdData.ReetiName = this.name;
        cmdData.ReetiLedLocation = index;
        cmdData.ReetiLed = new ReetiLed();
        cmdData.ReetiLed.Red = red;
        cmdData.ReetiLed.Green = green;
        cmdData.ReetiLed.Blue = blue;
        cmdData.Intensity = intensity;

        // Id 0 means the worker never waits for a result, so when the caller waits (delayed
        // responses off) its future is completed with null right after sending; the caller only
        // waits for its turn in the queue.
        sendDataCommandAndWaitReponseIfNeeded(cmdData, NO_RESPONSE_CMD_ID,!args.isDelayedResponse());
        return true;
    }

    @Override
    public boolean takePicture(Camera cam, String file) {
        //not implemented for virtual reeti
        return false;
    }

    @Override
    public boolean neutralPosition() {
        SetDefaultPose cmdData = new SetDefaultPose();
        cmdData.ReetiName = this.name;
        cmdData.Id = getNextIdForCommand();

        ICommandData response = sendDataCommandAndWaitReponseIfNeeded(cmdData, cmdData.Id, args.isDelayedResponse());

        return !args.isDelayedResponse() || null!=response;
    }

    @Override
    public boolean playPose(String file) {
        //not implemented for virtual reeti
        return false;
    }

    @Override
    public boolean playSequence(String file) {
        //not implemented for virtual reeti
        return false;
    }

    @Override
    public boolean playMove(String file) {
        //not implemented for virtual reeti
        return false;
    }

    @Override
    public byte[] getPicture(String file) {
        //not implemented for virtual reeti
        return null;
    }

    @Override
    public JSONArray getPoses() {
        //not implemented for virtual reeti
        return null;
    }

    @Override
    public JSONArray getSequences() {
        //not implemented for virtual reeti
        return null;
    }

    @Override
    public JSONArray getMoves() {
        //not implemented for virtual reeti
        return null;
    }

    @Override
    public JSONArray getFiles(String path) {
        //not implemented for virtual reeti
        return null;
    }

    @Override
    public byte[] getFile(String path) {
        //not implemented for virtual reeti
        return null;
    }

    @Override
    public boolean sendUrbiCommand(String send) {
        //not implemented for virtual reeti
        return false;
    }

    @Override
    public Pose pose() {
        ReetiPoseRequest cmdData = new ReetiPoseRequest();
        cmdData.ReetiName = this.name;
        cmdData.Id = getNextIdForCommand();

        // With delayed responses off the caller does not wait, so the request is still sent but
        // this returns null; a pose is returned only when waiting and the client answers with
        // ReetiPoseData.
        ICommandData response = sendDataCommandAndWaitReponseIfNeeded(cmdData, cmdData.Id, args.isDelayedResponse());
        if(null!=response && response instanceof ReetiPoseData)
            return ((ReetiPoseData) response).Pose;
        else
            return null;
    }

    @Override
    public boolean sendFile(File file, String toPath) {
        //not implemented for virtual reeti
        return false;
    }

    @Override
    public boolean playSound(String path) {
        //not implemented for virtual reeti
        return false;
    }

    @Override
    public boolean playPose(Pose pose, float smoothFast, float smoothSlow) {
        ReetiAnimationData cmdData = new ReetiAnimationData();
        cmdData.ReetiName = this.name;
        cmdData.EndPose = pose;
        // smoothFast is given in seconds; for example 1.5 becomes 1500.
        cmdData.Time = smoothFast*1000; //s to ms
        cmdData.Id = getNextIdForCommand();

        ICommandData response = sendDataCommandAndWaitReponseIfNeeded(cmdData, cmdData.Id, args.isDelayedResponse());

        return !args.isDelayedResponse() || null!=response;
    }

    @Override
    public boolean playAudio(String uuid, float volume) {
        return  playAudio(uuid,volume,false);
    }

    @Override
    public boolean playAudio(String uuid, float volume, boolean async) {
        ReetiAudioFileData cmdData = new ReetiAudioFileData();
        cmdData.ReetiName = this.name;
        cmdData.FileName = "";
        cmdData.Id = getNextIdForCommand();
        // The client fetches the audio from this relative path with the uuid as query parameter,
        // while FileName stays empty.
        cmdData.AudioUrl = "/cache/get?uuid=" + uuid;

        // async also makes the caller wait; for example async true with delayed responses off
        // waits for AudioFileFinished yet returns true even if the result is null.
        ICommandData response = sendDataCommandAndWaitReponseIfNeeded(cmdData, cmdData.Id, async||args.isDelayedResponse());
        return !args.isDelayedResponse() || null!=response;
    }

    @Override
    public boolean stopAudioURBI() {
        //not implemented for virtual reeti
        return false;
    }

    @Override
    public boolean animation(Animation animation, String lang, String voice, float volume, boolean lipSync) {
        //not implemented for virtual reeti
        return false;
    }

    @Override
    public float getSysVolume() {
        //fake value
        return 1.0f;
    }

    @Override
    public boolean setSysVolume(float val) {
        //not implemented for virtual reeti
        return false;
    }
}
