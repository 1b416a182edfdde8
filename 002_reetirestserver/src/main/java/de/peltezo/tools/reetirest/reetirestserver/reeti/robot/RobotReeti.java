/*
 * Controls one robot over two channels: a TCP console on port 54001 that takes UrbiScript text,
 * and an HTTP service on the configured direct REST port for config, files, audio, pictures and
 * volume. Motion, LED, speech and animation calls turn normalized values into UrbiScript strings
 * and pass them to sendUrbiCommand. sendUrbiCommand tags each string with an echo ID and queues
 * it. A single daemon worker sends queued scripts one at a time, waits for the echoed ID (and for
 * speech to end) and stores the servo pose echoed after it. connect must run before any command:
 * it reads the console banner, subscribes to the speaking event, loads the config, creates the
 * gaze planner and moves to the neutral pose. Gaze is held off while commands are pending and
 * restored, if requested, once the queue drains.
 */
package de.peltezo.tools.reetirest.reetirestserver.reeti.robot;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import de.peltezo.tools.reetirest.ReetiDirectRestConfig;
import de.peltezo.tools.reetirest.animation.Animation;
import de.peltezo.tools.reetirest.animation.ColorValue;
import de.peltezo.tools.reetirest.animation.Text;
import de.peltezo.tools.reetirest.animation.Track;
import de.peltezo.tools.reetirest.animation.Value;
import de.peltezo.tools.reetirest.common.Pose;
import de.peltezo.tools.reetirest.reetirestserver.Camera;
import de.peltezo.tools.reetirest.reetirestserver.ReetiLedIndex;
import de.peltezo.tools.reetirest.reetirestserver.ReetiRemoteRest;
import de.peltezo.tools.reetirest.reetirestserver.cache.Cache;
import de.peltezo.tools.reetirest.reetirestserver.gaze.GazePlanner;
import de.peltezo.tools.reetirest.reetirestserver.gson.adapter.CommandParser;
import de.peltezo.tools.reetirest.reetirestserver.program.Args;
import de.peltezo.tools.reetirest.reetirestserver.reeti.IReeti;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RobotReeti implements IReeti {
	private final static Logger LOGGER = LoggerFactory.getLogger(RobotReeti.class);

	/**
	 * Host used both for the console socket and for every HTTP request to the direct REST service.
	 */
	private final String ip;
	/**
	 * Filled by connect from the /config endpoint; neutralPosition and getDefPose read its default
	 * pose, so both need a successful connect first.
	 */
	private ReetiDirectRestConfig config;
	private final Args args;
	private final String name;
	/**
	 * The constructor overwrites both through the setters; say and the TTS animation track fall
	 * back to them when a call passes a null or empty language or voice.
	 */
	private String defLang = "German";
	private String defVoice = "Stefan";
	
	/**
	 * Opened by connect and closed and set to null by disconnect; after connect, queued scripts
	 * are written and replies read by the worker thread.
	 */
	private Socket socket;
	private BufferedReader in;
	private OutputStreamWriter out;

	/**
	 * lastIdGenerated is incremented under commandQueueLock before each enqueue and becomes that
	 * command's echo ID; lastIdReceived is the last integer line read back, compared with the ID
	 * in networkWorkerFunc.
	 */
	private int lastIdGenerated;
	private int lastIdReceived;
	/**
	 * False only while a script is being written and its reply awaited, by either send method;
	 * true at start.
	 */
	private AtomicBoolean isReady = new AtomicBoolean(true);

	/**
	 * Holds at most 1024 pending scripts; addCommandEchoID uses add, which throws
	 * IllegalStateException when the queue is full instead of blocking.
	 */
	private BlockingQueue<UrbiScriptCommand> commandQueue = new ArrayBlockingQueue<>(1024);
	/**
	 * Guards the ID increment plus enqueue in sendUrbiCommand and the hand-off to the worker; the
	 * condition is signalled once after every processed command and on disconnect.
	 */
	private ReentrantLock commandQueueLock = new ReentrantLock();
	private Condition commandQueueCondition = commandQueueLock.newCondition();

	/**
	 * Shared across instances and reassigned by each constructor from CommandParser.
	 */
	private static Gson gson = null;
	private Thread networkWorkerThread;	
	/**
	 * Last pose parsed from the servo echo; null until the first queued command completes, and
	 * left unchanged when a reply cannot be parsed.
	 */
	private Pose pose;
	/**
	 * Requested gaze state; the planner itself receives this ANDed with whether the command queue
	 * is empty.
	 */
	private boolean gazeBehaviorEnabled = false;
	/**
	 * Null until connect has loaded a non-null config.
	 */
	private GazePlanner gaze;

	@Override
	public void setGazeEnabled(boolean gazeEnabled) {
		gazeBehaviorEnabled = gazeEnabled;
		if (gaze != null)
			gaze.setEnabled(gazeEnabled);
	}
		
	@Override
	public Pose pose() {
		return pose;
	}
	
	/**
	 * No socket is opened here; connect must be called before commands reach the robot.
	 */
	public RobotReeti(String ip, String name, String defLang, String defVoice, Args args) {
		this.ip = ip;
		this.args = args;
		this.name = name;

		gson = CommandParser.getParser();
		setDefLang(defLang);
		setDefVoice(defVoice);
		
		// The worker starts at once and blocks on the empty queue; as a daemon thread it does not
		// keep the JVM running.
		networkWorkerThread = new Thread(this::networkWorkerFunc);
		networkWorkerThread.setDaemon(true);
		networkWorkerThread.start();
	}

	@Override
	public boolean connect() {
		try {
			// The console port is fixed, while all HTTP calls use the port from args.
			socket = new Socket(ip, 54001);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new OutputStreamWriter(socket.getOutputStream());
			LOGGER.debug("Connection to " + ip + " established");
			// The banner is consumed before the event subscription is sent, so the single line
			// read as that subscription's reply is not a banner line.
			waitHeaderReception();
			// subscribe to is speaking event
			sendMessageAndWaitForReplyNoEchoID("at(!Global.tts.isSpeaking) echo(\"!isSpeaking\");");
			// get Reeti direct REST server config
			try {
				// Same host as the socket, direct REST port from args, path /config.
				URL url = new URL("http", getIp(), args.getDirectRestPort(), "/config");
				String json = Unirest.get(url.toString()).asString().getBody();
				// A blank body leaves config as it was, so no gaze planner is created.
				if (!json.trim().isEmpty()) {
					// A plain local Gson, separate from the static command parser, reads the
					// config.
					Gson gson = new Gson();
					config = gson.fromJson(json, ReetiDirectRestConfig.class);
					// The gaze planner is created only once a config has loaded. Without a config,
					// neutralPosition below throws and the connection fails.
					if (config != null) {
						gaze = new GazePlanner(this);
						gaze.setEnabled(gazeBehaviorEnabled);
					}
				}
				// set pose to neutral
				neutralPosition();
				// play chime
				playConnectionEstablishedSound();
			}
			catch (MalformedURLException | UnirestException | JsonIOException | JsonSyntaxException e) {
				// Config fetch and JSON errors are logged at info level and end connect with
				// false.
				LOGGER.info("Cannot get Reeti direct REST config", e);
				return false;
			}
		} catch (IOException e) {
			// Covers socket setup and I/O errors from the chime resource.
			LOGGER.warn("Problem when connecting to robot", e);
			return false;
		} catch (Exception e) {
			// Any other exception, such as a runtime failure while moving to the neutral pose, is
			// logged without its stack trace.
			LOGGER.info("connection to " + ip + " failed");
			return false;
		}
		return true;
	}

	/**
	 * Stores the bundled chime in the cache, plays it through the robot's audio endpoint and
	 * removes it again.
	 */
	private void playConnectionEstablishedSound() throws IOException {
		// load sound
		Cache cache = Cache.getInstance();
		// Loaded from the classpath under /sounds.
		InputStream stream = this.getClass().getResourceAsStream("/sounds/connection_established.wav");
		// The returned uuid is the key playAudio sends as the uuid query parameter.
		String uuid = cache.put("connection_established.wav", IOUtils.toByteArray(stream), true);
		// playAudio is called without async, so removal waits until the HTTP request has returned.
		stream.close();
		// play sound
		playAudio(uuid, 1.0f);
		// remove from cache
		cache.remove(uuid);	
	}
	
	/**
	 * Reads console lines until two of them contain nine asterisks in a row; count goes 0, 1, 2
	 * and the loop stops at 2.
	 */
	private void waitHeaderReception() {
		int count = 0;
		try {
			while (count <= 1) {
				// Spins without sleeping until a full line is likely available, then reads it.
				while (!in.ready()) {
					// nothing
				}
				String read = in.readLine();
				if (read.contains("*********"))
					count++;
			}
			LOGGER.debug("Header Received");
		} catch (Exception e) {
			// Errors are only logged; connect continues and sends the subscription anyway.
			LOGGER.warn(e.getMessage(), e);
		}
	}

	/**
	 * Writes one queued script and reads console lines until its numeric echo ID has arrived and,
	 * for speech, until the isSpeaking event has fired; then stores the echoed pose.
	 */
	private void sendMessageAndWaitForReplyEchoID(UrbiScriptCommand cmd)
	{
		isReady.set(false);
		try {
			out.write(cmd.script);
			LOGGER.debug("Sending to  " + name + " with " + ip + ": " + cmd.script);
			out.flush();
			String line;
			boolean found = false;
			// Also true for sayWithSynchro, since that name contains Global.tts.say, so both
			// speech forms wait for the speaking event.
			boolean isSpeaking = cmd.script.contains("Global.tts.say");
			Pose resultingPose = null;

			// The loop continues while the ID is missing or speech is still running; an ID that
			// arrives before speech ends does not stop it.
			do {
				line = readUrbiConsoleLine();
				
				// check for TTS complete event
				if (line.contains("!isSpeaking")) {
					isSpeaking = false;
				}
				else {
					try {
						// An integer line is taken as the echo ID written by addCommandEchoID.
						lastIdReceived = Integer.parseInt(line);
						found = true;
					}
					catch (NumberFormatException e) {
						// Any other line is treated as the servo echo; if it does not parse, the
						// exception skips to the catch and pose keeps its old value.
						resultingPose = parsePose(line);
					}
				}			
			}
			while (!found || isSpeaking);

			// The pose echo is appended after the ID echo, so it usually has not been read yet
			// when the ID ends the loop and is read here.
			if (null == resultingPose) {
				line = readUrbiConsoleLine();
				resultingPose = parsePose(line);
			}
			
			// Reached only when parsing succeeded, so a failed reply never clears the stored pose.
			pose = resultingPose;		
		} catch (Exception e) {
			LOGGER.warn("Error while sending URBI script", e);
		}
		finally {
			// Also set when an exception was thrown, so a waiting sendUrbiCommand returns.
			cmd.finished = true;
			isReady.set(true);			
		}
	}

	/**
	 * Keeps the text after the first ']', drops its first four characters and trims; for the line
	 * "[5] ::: 42", the piece " ::: 42" becomes " 42" and then "42".
	 */
	private String readUrbiConsoleLine() throws IOException {
		// URBI console result is delimited with ']'
		String line = in.readLine();
		return line.split("]")[1].substring(4).trim();	
	}
	
	/**
	 * Rounds each echoed servo value to an integer before scaling: 0..100 fields divide by 100,
	 * and centred fields map 50 to 0 through (v - 50) / 50, so 75 becomes 0.5 and 37.6 becomes 38,
	 * then 0.38 on a 0..100 field.
	 */
	private Pose parsePose(String line) {
		// values are in the order echoed by addCommandEchoID
		String[] values = line.split(" ");
		Pose pose = new Pose();
		pose.earLeft = Math.round(Float.parseFloat(values[0])) / 100.0f;
		pose.earRight = Math.round(Float.parseFloat(values[1])) / 100.0f;
		// Echo positions 2, 3 and 4 are neckRotat, neckPan and neckTilt, which map to
		// pose.neckPan, pose.neckRoll and pose.neckTilt, the same motor mapping playPose uses in
		// the other direction.
		pose.neckPan = (Math.round(Float.parseFloat(values[2])) - 50.0f) / 50.0f;
		pose.neckTilt = (Math.round(Float.parseFloat(values[4])) - 50.0f) / 50.0f;
		pose.neckRoll = (Math.round(Float.parseFloat(values[3])) - 50.0f) / 50.0f;
		pose.lipCornerLeft = Math.round(Float.parseFloat(values[5])) / 100.0f;
		pose.lipCornerRight = Math.round(Float.parseFloat(values[6])) / 100.0f;
		pose.lipBottom = Math.round(Float.parseFloat(values[7])) / 100.0f;
		pose.lipTop = Math.round(Float.parseFloat(values[8])) / 100.0f;
		pose.eyeLeftPan = (Math.round(Float.parseFloat(values[9])) - 50.0f) / 50.0f;
		pose.eyeRightPan = (Math.round(Float.parseFloat(values[10])) - 50.0f) / 50.0f;
		pose.eyeLeftTilt = (Math.round(Float.parseFloat(values[11])) - 50.0f) / 50.0f;
		pose.eyeRightTilt = (Math.round(Float.parseFloat(values[12])) - 50.0f) / 50.0f;		
		pose.eyeLidLeft = Math.round(Float.parseFloat(values[13])) / 100.0f;
		pose.eyeLidRight = Math.round(Float.parseFloat(values[14])) / 100.0f;
		return pose;
	}
				
	/**
	 * Sends raw text without an echo ID and returns the first reply line; used only for the
	 * subscription in connect.
	 */
	private String sendMessageAndWaitForReplyNoEchoID(String msg) {
		isReady.set(false);
		try {
			// Speech replies arrive only after the isSpeaking event, which this single-line read
			// cannot wait for, so speech is refused with "-1".
			if (msg.contains("Global.tts.say")) {
				LOGGER.warn("Does not work for TTS-Commands");
				return "-1";
			}

			out.write(msg);
			LOGGER.debug("Sending to " + name + " with " + ip + ": " + msg);
			out.flush();
			return readUrbiConsoleLine();
		} catch (Exception e) {
			LOGGER.warn("Error", e);
			// Null on any I/O or parse error.
			return null;
		}
		finally {
			isReady.set(true);
		}
	}

	@Override
	public String getIp() {
		return ip;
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
		return config.getDefaultPose();
	}
	
	@Override
	public boolean isReady() {
		return isReady.get();
	}

	/**
	 * Turns a script into one piped statement followed by an ID echo and a servo echo, then queues
	 * it; the caller must already have incremented lastIdGenerated under the lock.
	 */
	private UrbiScriptCommand addCommandEchoID (String urbi) {
		// Every semicolon becomes a pipe, so the caller's statements run in sequence before the
		// echoes that end the script.
		urbi = urbi.replace(";", "|");
		// Echoes the current ID after the script has finished, which the worker matches against
		// cmd.id.
		urbi = urbi + "echo(" + lastIdGenerated + ")" + ";";
		// Echoes 15 servo values separated by spaces; parsePose depends on exactly this order.
		urbi = urbi + "echo(\"\" + Global.servo.leftEar + \" \" + Global.servo.rightEar + \" \" + Global.servo.neckRotat + \" \" + Global.servo.neckPan + \" \" + Global.servo.neckTilt + \" \" + Global.servo.leftLC + \" \" + Global.servo.rightLC + \" \" + Global.servo.bottomLip + \" \" + Global.servo.topLip + \" \" + Global.servo.leftEyePan + \" \" + Global.servo.rightEyePan + \" \" + Global.servo.leftEyeTilt + \" \" + Global.servo.rightEyeTilt + \" \" + Global.servo.leftEyeLid + \" \" + Global.servo.rightEyeLid + \" \");";

		UrbiScriptCommand command = new UrbiScriptCommand(lastIdGenerated, urbi);
		commandQueue.add(command);
		return command;
	}

	/**
	 * Single consumer of the queue. It holds commandQueueLock while a command runs, so senders
	 * waiting on the condition can only wake after it ends. Runs until disconnect interrupts it.
	 */
	public void networkWorkerFunc() {
		// Returns only when interrupted; other exceptions are logged and the loop takes the next
		// command.
		while(true) {
			try {
				// Blocks until a command is queued.
				final UrbiScriptCommand cmd = commandQueue.take();
				// The lock is taken after take(), so a sender that still holds it between enqueue
				// and await delays the worker until that sender starts waiting.
				commandQueueLock.lock();	
				if (cmd != null) {
					sendMessageAndWaitForReplyEchoID(cmd);
					// A mismatch means the reply loop ended on a different integer than this
					// command's ID.
					if (lastIdReceived != cmd.id) {
						LOGGER.warn("Did not receive command echo from Reeti");
					}
				}					
				// Wakes every waiting sender after each command. Each sender rechecks its own
				// finished flag, so a sender whose command is not done yet goes back to waiting.
				commandQueueCondition.signalAll();
				// Gaze is paused while commands run and resumes once the queue is empty.
				gaze.setEnabled(gazeBehaviorEnabled && commandQueue.isEmpty());
			}
			catch (InterruptedException e) {
				return;				
			}
			catch (Exception e) {
				LOGGER.warn("Error when processing command queue", e);
			}			
			finally {
				try {
					// When take() is interrupted the lock was never acquired, so unlock throws
					// IllegalMonitorStateException, which is ignored here.
					commandQueueLock.unlock();
				}
				catch (IllegalMonitorStateException e) {
				}
			}
		}		
	}
	
	@Override
	public boolean say(String language, String voice, float volume, String text, Boolean lipSync) {
		if (language == null || language.isEmpty())
			language = defLang;
		if (voice == null || voice.isEmpty())
			voice = defVoice;

		StringBuilder langVoice = new StringBuilder();
		// The Java literal yields two backslashes, so the script string holds one backslash before
		// each tag.
		langVoice.append("\\\\language=").append(escapeUrbiString(language));
		langVoice.append(' ');
		langVoice.append("\\\\voice=").append(escapeUrbiString(voice));
		langVoice.append(' ');
		// Volume goes through the 0..100 mapping, so 0.8 becomes 80 and 1.3 becomes 100.
		langVoice.append("\\\\volume=").append(normalizedToRange0To100(volume));
		langVoice.append(' ');

		// Cleans the text so it cannot close the surrounding string literal.
		text = prepareTtsText(text);

		if (lipSync) {
			return sendUrbiCommand("Global.tts.sayWithSynchro(\"" + langVoice + text + "\")|");
		}
		return sendUrbiCommand("Global.tts.say(\"" + langVoice + text + "\")|");
	}

	/**
	 * Replaces some multi-character sequences with ASCII, then strips characters outside a fixed
	 * whitelist.
	 */
	private String prepareTtsText(String text) {
		// handle umlauts and special chars
		// TODO think of better solution for TTS
		text = text.replaceAll("Ã¤", "ae");
		text = text.replaceAll("Ã„", "Ae");
		text = text.replaceAll("Ã¶", "oe");
		text = text.replaceAll("Ã–", "Oe");
		text = text.replaceAll("Ã¼", "ue");
		text = text.replaceAll("Ãœ", "Ue");
		text = text.replaceAll("ÃŸ", "ss");
		// Keeps only ASCII letters and digits, whitespace and . , : ; - + * ? ! _, so quotes and
		// backslashes vanish; Hello, "you"! becomes Hello, you!.
		text = text.replaceAll("[^\\p{Alnum}\\p{Space}.,:;\\-+*?!_]", "");
		return text;
	}

	@Override
	public boolean neutralPosition() {
		return playPose(config.getDefaultPose(), ReetiRemoteRest.DEFAULT_SMOOTH_FAST,
				ReetiRemoteRest.DEFAULT_SMOOTH_SLOW);
	}
	
	@Override
	public boolean ledColor(ReetiLedIndex index, float red, float green, float blue, float intensity) {
		// Colour channels scale to 0..1023, so 0.5 gives 511.
		int r = normalizedToReetiColorVal(red);
		int g = normalizedToReetiColorVal(green);
		int b = normalizedToReetiColorVal(blue);
		// Intensity is truncated rather than scaled, so 2.7 becomes 2.
		int i = (int) intensity;
		int idx;
		// Left maps to LED index 2, right to 1, and any other value to 0, the index playPose uses
		// to set both LEDs in one call.
		if (index == ReetiLedIndex.LEFT) {
			idx = 2;
		} else if (index == ReetiLedIndex.RIGHT) {
			idx = 1;
		} else {
			idx = 0;
		}
		return sendUrbiCommand("Global.servo.changeLedColorRGB(" + idx + "," + r + "," + g + "," + b + "," + i + ")|");
	}

	@Override
	public boolean takePicture(Camera cam, String file) {
		if (cam != null) {
			int camIdx = cam == Camera.LEFT ? 0 : 1;
			return sendUrbiCommand("Global.camera.takePicture(" + camIdx + ",\"" + escapeUrbiString(file) + "\")|");
		}
		return sendUrbiCommand("Global.camera.takePicture(\"" + escapeUrbiString(file) + "\")|");
	}
	
	@Override
	public boolean playPose(String file) {
		return sendUrbiCommand("Global.player.playPose(\"" + escapeUrbiString(file) + "\")|");
	}
	
	@Override
	public boolean playSequence(String file) {
		return sendUrbiCommand("Global.player.playSequence(\"" + escapeUrbiString(file) + "\")|");
	}
	
	@Override
	public boolean playMove(String file) {
		return sendUrbiCommand("Global.player.playMoves(\"" + escapeUrbiString(file) + "\")|");
	}
	
	@Override
	public byte[] getPicture(String file) {
	    CloseableHttpClient httpclient = HttpClients.createDefault();
	    URIBuilder builder = new URIBuilder();
	    builder.setScheme("http").setHost(getIp()).setPort(args.getDirectRestPort()).setPath("/sendPicture")
	        .setParameter("file", file);

	    CloseableHttpResponse response = null;
	    byte[] picture = null;
	    try {
	      URI uri = builder.build();
	      HttpPost httppost = new HttpPost(uri);
	      response = httpclient.execute(httppost);

  	      HttpEntity resEntity = response.getEntity();
  	      if (resEntity != null) {
	    	  // The body is read in full before the entity is consumed and the response and client
	    	  // are closed.
	    	  picture = EntityUtils.toByteArray(resEntity);
  	    	  EntityUtils.consume(resEntity);
  	      }
	    } catch (URISyntaxException | IOException e) {
	    	e.printStackTrace();
	    } finally {
	    	try {
	    		if (response != null) {
	    			response.close();
	    		}
	    		httpclient.close();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    }
	    return picture;	
	}
	
	@Override
	public byte[] getFile(String file) {
	    CloseableHttpClient httpclient = HttpClients.createDefault();
	    URIBuilder builder = new URIBuilder();
	    builder.setScheme("http").setHost(getIp()).setPort(args.getDirectRestPort()).setPath("/sendFile")
	        .setParameter("path", file);

	    CloseableHttpResponse response = null;
	    byte[] fileb = null;
	    try {
	      URI uri = builder.build();
	      HttpPost httppost = new HttpPost(uri);
	      response = httpclient.execute(httppost);

  	      HttpEntity resEntity = response.getEntity();
  	      if (resEntity != null) {
	    	  fileb = EntityUtils.toByteArray(resEntity);
  	    	  EntityUtils.consume(resEntity);
  	      }
	    } catch (URISyntaxException | IOException e) {
	    	e.printStackTrace();
	    } finally {
	    	try {
	    		if (response != null) {
	    			response.close();
	    		}
	    		httpclient.close();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    }
	    return fileb;	
	}
	
	@Override
	public JSONArray getPoses() {
	    CloseableHttpClient httpclient = HttpClients.createDefault();
	    URIBuilder builder = new URIBuilder();
	    builder.setScheme("http").setHost(getIp()).setPort(args.getDirectRestPort()).setPath("/sendPoses");

	    CloseableHttpResponse response = null;
	    JSONArray arr = null;
	    try {
	      URI uri = builder.build();
	      HttpPost httppost = new HttpPost(uri);
	      response = httpclient.execute(httppost);

  	      HttpEntity resEntity = response.getEntity();
  	      if (resEntity != null) {
  	    	  arr = new JSONArray(EntityUtils.toString(resEntity));
  	          for (int i = 0; i < arr.length(); i++) {
  	            // getString expects every entry to be a string.
  	            LOGGER.debug(arr.getString(i));
  	          }
  	    	  EntityUtils.consume(resEntity);
  	      }
	    } catch (URISyntaxException | IOException e) {
	    	e.printStackTrace();
	    } finally {
	    	try {
	    		if (response != null) {
	    			response.close();
	    		}
	    		httpclient.close();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    }
	    return arr;	
	}
	
	@Override
	public JSONArray getSequences() {
	    CloseableHttpClient httpclient = HttpClients.createDefault();
	    URIBuilder builder = new URIBuilder();
	    builder.setScheme("http").setHost(getIp()).setPort(args.getDirectRestPort()).setPath("/sendSequences");

	    CloseableHttpResponse response = null;
	    JSONArray arr = null;
	    try {
	      URI uri = builder.build();
	      HttpPost httppost = new HttpPost(uri);
	      response = httpclient.execute(httppost);

  	      HttpEntity resEntity = response.getEntity();
  	      if (resEntity != null) {
  	    	  arr = new JSONArray(EntityUtils.toString(resEntity));
  	          for (int i = 0; i < arr.length(); i++) {
  	            LOGGER.debug(arr.getString(i));
  	          }
  	    	  EntityUtils.consume(resEntity);
  	      }
	    } catch (URISyntaxException | IOException e) {
	    	e.printStackTrace();
	    } finally {
	    	try {
	    		if (response != null) {
	    			response.close();
	    		}
	    		httpclient.close();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    }
	    return arr;	
	}
	
	@Override
	public JSONArray getMoves() {
	    CloseableHttpClient httpclient = HttpClients.createDefault();
	    URIBuilder builder = new URIBuilder();
	    builder.setScheme("http").setHost(getIp()).setPort(args.getDirectRestPort()).setPath("/sendMoves");

	    CloseableHttpResponse response = null;
	    JSONArray arr = null;
	    try {
	      URI uri = builder.build();
	      HttpPost httppost = new HttpPost(uri);
	      response = httpclient.execute(httppost);

  	      HttpEntity resEntity = response.getEntity();
  	      if (resEntity != null) {
  	    	  arr = new JSONArray(EntityUtils.toString(resEntity));
  	          for (int i = 0; i < arr.length(); i++) {
  	            LOGGER.debug(arr.getString(i));
  	          }
  	    	  EntityUtils.consume(resEntity);
  	      }
	    } catch (URISyntaxException | IOException e) {
	    	e.printStackTrace();
	    } finally {
	    	try {
	    		if (response != null) {
	    			response.close();
	    		}
	    		httpclient.close();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    }
	    return arr;	
	}
	
	@Override
	public JSONArray getFiles(String path) {
	    CloseableHttpClient httpclient = HttpClients.createDefault();
	    URIBuilder builder = new URIBuilder();
	    builder.setScheme("http").setHost(getIp()).setPort(args.getDirectRestPort()).setPath("/sendFiles")
	        .setParameter("path", path);

	    CloseableHttpResponse response = null;
	    JSONArray arr = null;
	    try {
	      URI uri = builder.build();
	      HttpPost httppost = new HttpPost(uri);
	      response = httpclient.execute(httppost);

  	      HttpEntity resEntity = response.getEntity();
  	      if (resEntity != null) {
  	    	  arr = new JSONArray(EntityUtils.toString(resEntity));
  	          for (int i = 0; i < arr.length(); i++) {
  	            LOGGER.debug(arr.getString(i));
  	          }
  	    	  EntityUtils.consume(resEntity);
  	      }
	    } catch (URISyntaxException | IOException e) {
	    	e.printStackTrace();
	    } finally {
	    	try {
	    		if (response != null) {
	    			response.close();
	    		}
	    		httpclient.close();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    }
	    return arr;	
	}
	
	@Override
	public boolean sendFile(File file, String toPath) {
	    CloseableHttpClient httpclient = HttpClients.createDefault();
	    // The target is toPath plus a slash plus the local file name, so "/tmp" and a.wav give
	    // "/tmp/a.wav".
	    HttpUriRequest request = RequestBuilder.create("POST").setUri("http://" + getIp() + ":" + args.getDirectRestPort() + "/saveFile")
	      .setEntity(new FileEntity(file)).addParameter("toPath", toPath + "/" + file.getName()).build();

	    CloseableHttpResponse response = null;
	    // Stays "false" when the request fails, so the method then returns false.
	    String res = "false";
	    try {
	      response = httpclient.execute(request);
	      res = EntityUtils.toString(response.getEntity());
	    } catch (ParseException | IOException e) {
	      e.printStackTrace();
	    } finally {
	      try {
	        if (response != null) {
	          response.close();
	        }
	        httpclient.close();
	      } catch (IOException e) {
	        e.printStackTrace();
	      }
	    }
	    Path path = Paths.get(file.getPath());
	    try {
	      // Runs after the request whatever its outcome, so the caller's file is gone even after a
	      // failed upload.
	      Files.deleteIfExists(path);
	    } catch (IOException e1) {
	      e1.printStackTrace();
	    }
	    // parseBoolean yields true only for "true", ignoring case; any other body gives false.
	    return Boolean.parseBoolean(res);
	}
	
	@Override
	public boolean playSound(String path) {
	    CloseableHttpClient httpclient = HttpClients.createDefault();
	    HttpUriRequest request = RequestBuilder.create("POST").setUri("http://" + getIp() + ":" + args.getDirectRestPort() + "/playAudio")
	      .addParameter("path", path).addParameter("delayed", args.isDelayedResponse() + "").build();

	    CloseableHttpResponse response = null;
	    boolean resp = false;
	    try {
	      response = httpclient.execute(request);
	    } catch (Exception e) {
	      e.printStackTrace();
	    } finally {
	      try {
	        if (response != null) {
	          try {
	            // The reply body is read as a boolean before the response is closed; a failed
	            // request leaves resp false.
	            resp = Boolean.parseBoolean(EntityUtils.toString(response.getEntity()));
	          } catch (ParseException e) {
	            e.printStackTrace();
	          }
	          response.close();
	        }
	        httpclient.close();
	      } catch (IOException e) {
	        e.printStackTrace();
	      }
	    }
	    return resp;
	}
	
	@Override
	public boolean playPose(Pose pose, float smoothFast, float smoothSlow) {
		StringBuilder command = new StringBuilder();
		// Under safe smoothing, fast moves take at least 0.25 and slow moves at least 0.45.
		smoothFast = checkForSafeSmoothingFast(smoothFast);
		smoothSlow = checkForSafeSmoothingSlow(smoothSlow);		

		// create Urbi command string
		if (pose.earLeft != null) {
			int earLeft = normalizedToRange0To100(pose.earLeft);
			command.append("Global.servo.leftEar=").append(earLeft).append(" smooth: ").append(smoothFast).append("&");
		}
		if (pose.earRight != null) {
			int earRight = normalizedToRange0To100(pose.earRight);
			command.append("Global.servo.rightEar=").append(earRight).append(" smooth: ").append(smoothFast).append("&");
		}
		// Neck motors use slow smoothing and the centred mapping, so neckPan -0.5 gives
		// neckRotat=25.
		if (pose.neckPan != null) {
			int neckPan = normalizedToReetiMotorVal(pose.neckPan);
			command.append("Global.servo.neckRotat=").append(neckPan).append(" smooth: ").append(smoothSlow).append("&");
		}
		if (pose.neckTilt != null) {
			int neckTilt = normalizedToReetiMotorVal(pose.neckTilt);
			command.append("Global.servo.neckTilt=").append(neckTilt).append(" smooth: ").append(smoothSlow).append("&");
		}
		// The pose's roll drives the motor named neckPan, matching parsePose.
		if (pose.neckRoll != null) {
			int neckRoll = normalizedToReetiMotorVal(pose.neckRoll);
			command.append("Global.servo.neckPan=").append(neckRoll).append(" smooth: ").append(smoothSlow).append("&");
		}
		if (pose.lipCornerLeft != null) {
			int lipCornerLeft = normalizedToRange0To100(pose.lipCornerLeft);
			command.append("Global.servo.leftLC=").append(lipCornerLeft).append(" smooth: ").append(smoothFast).append("&");
		}
		if (pose.lipCornerRight != null) {
			int lipCornerRight = normalizedToRange0To100(pose.lipCornerRight);
			command.append("Global.servo.rightLC=").append(lipCornerRight).append(" smooth: ").append(smoothFast).append("&");
		}
		if (pose.lipBottom != null) {
			int lipBottom = normalizedToRange0To100(pose.lipBottom);
			command.append("Global.servo.bottomLip=").append(lipBottom).append(" smooth: ").append(smoothFast).append("&");
		}
		if (pose.lipTop != null) {
			int lipTop = normalizedToRange0To100(pose.lipTop);
			command.append("Global.servo.topLip=").append(lipTop).append(" smooth: ").append(smoothFast).append("&");
		}
		if (pose.eyeLeftPan != null) {
			int eyeLeftPan = normalizedToReetiMotorVal(pose.eyeLeftPan);
			command.append("Global.servo.leftEyePan=").append(eyeLeftPan).append(" smooth: ").append(smoothFast).append("&");
		}
		if (pose.eyeRightPan != null) {
			int eyeRightPan = normalizedToReetiMotorVal(pose.eyeRightPan);
			command.append("Global.servo.rightEyePan=").append(eyeRightPan).append(" smooth: ").append(smoothFast).append("&");
		}
		if (pose.eyeLeftTilt != null) {
			int eyeLeftTilt = normalizedToReetiMotorVal(pose.eyeLeftTilt);
			command.append("Global.servo.leftEyeTilt=").append(eyeLeftTilt).append(" smooth: ").append(smoothFast).append("&");
		}
		if (pose.eyeRightTilt != null) {
			int eyeRightTilt = normalizedToReetiMotorVal(pose.eyeRightTilt);
			command.append("Global.servo.rightEyeTilt=").append(eyeRightTilt).append(" smooth: ").append(smoothFast).append("&");
		}
		if (pose.eyeLidLeft != null) {
			int eyeLidLeft = normalizedToRange0To100(pose.eyeLidLeft);
			command.append("Global.servo.leftEyeLid=").append(eyeLidLeft).append(" smooth: ").append(smoothFast).append("&");
		}
		if (pose.eyeLidRight != null) {
			int eyeLidRight = normalizedToRange0To100(pose.eyeLidRight);
			command.append("Global.servo.rightEyeLid=").append(eyeLidRight).append(" smooth: ").append(smoothFast).append("&");
		}
		// When ledRight equals ledLeft by equals, one call with index 0 sets both; otherwise each
		// non-null side gets its own call.
		if (pose.ledLeft != null && pose.ledLeft.equals(pose.ledRight))
		{
			// left and right LED colors are the same => set both in one call
			int r = normalizedToReetiColorVal(pose.ledLeft.r);
			int g = normalizedToReetiColorVal(pose.ledLeft.g);
			int b = normalizedToReetiColorVal(pose.ledLeft.b);
			// Pose LED changes always use intensity 1.
			command.append("Global.servo.changeLedColorRGB(0,").append(r).append(",").append(g).append(",").append(b).append(",").append(1).append(")&");			
		}
		else {
			if (pose.ledLeft != null) {
				int r = normalizedToReetiColorVal(pose.ledLeft.r);
				int g = normalizedToReetiColorVal(pose.ledLeft.g);
				int b = normalizedToReetiColorVal(pose.ledLeft.b);
				command.append("Global.servo.changeLedColorRGB(2,").append(r).append(",").append(g).append(",").append(b).append(",").append(1).append(")&");
			}
			if (pose.ledRight != null) {
				int r = normalizedToReetiColorVal(pose.ledRight.r);
				int g = normalizedToReetiColorVal(pose.ledRight.g);
				int b = normalizedToReetiColorVal(pose.ledRight.b);
				command.append("Global.servo.changeLedColorRGB(1,").append(r).append(",").append(g).append(",").append(b).append(",").append(1).append(")&");
			}
		}

		// terminate with "pipe" command separator, replacing a trailing separator
		if (!(command.toString().endsWith("|"))) {
			if (command.toString().endsWith(";") || command.toString().endsWith(",")
					|| command.toString().endsWith("&"))
				command.replace(command.length() - 1, command.length(), "|");
			else {
				command.append("|");
			}
		}

		return sendUrbiCommand(command.toString());
	}

	@Override
	public boolean playAudio(String uuid, float volume) {
		return playAudio(uuid, volume, false);
	}

	@Override
	public boolean playAudio(String uuid, float volume, boolean async) 	{
		try {
			URL url = new URL("http", getIp(), args.getDirectRestPort(), "/audio/play");
			HttpRequestWithBody request = Unirest.post(url.toString()).queryString("uuid", uuid).queryString("volume", volume);  
			if (async) {
				// The async request is not awaited, so true means only that it was started.
				request.asStringAsync();
			}		
			else {
				request.asString();
			}
		}
		catch (MalformedURLException | UnirestException e) {
			// Only URL and Unirest errors give false; the reply body is not checked.
			return false;
		}
		return true;
	}

	@Override
	public boolean stopAudioURBI() {
		return sendUrbiCommand("Global.player.stopMus()|");
	}
	
	@Override
	public boolean animation(Animation animation, String lang, String voice, float volume, boolean lipSync) {
		List<String> tracks = new ArrayList<>();		
		// Each entry is an empty string for a track without keyframes; the TTS track uses the
		// given language, voice and volume.
		tracks.addAll(Arrays.asList(new String[] {
				createUrbiMotorAnim(animation.earLeft, "leftEar", true, ReetiRemoteRest.DEFAULT_SMOOTH_SLOW),
				createUrbiMotorAnim(animation.earRight, "rightEar", true, ReetiRemoteRest.DEFAULT_SMOOTH_SLOW),
				createUrbiMotorAnim(animation.neckPan, "neckRotat", false, ReetiRemoteRest.DEFAULT_SMOOTH_SLOW),
				createUrbiMotorAnim(animation.neckTilt, "neckTilt", false, ReetiRemoteRest.DEFAULT_SMOOTH_SLOW),
				createUrbiMotorAnim(animation.neckRoll, "neckPan", false, ReetiRemoteRest.DEFAULT_SMOOTH_SLOW),
				createUrbiMotorAnim(animation.eyeRightPan, "rightEyePan", false, ReetiRemoteRest.DEFAULT_SMOOTH_FAST),
				createUrbiMotorAnim(animation.eyeRightTilt, "rightEyeTilt", false, ReetiRemoteRest.DEFAULT_SMOOTH_FAST),
				createUrbiMotorAnim(animation.eyeLeftPan, "leftEyePan", false, ReetiRemoteRest.DEFAULT_SMOOTH_FAST),
				createUrbiMotorAnim(animation.eyeLeftTilt, "leftEyeTilt", false, ReetiRemoteRest.DEFAULT_SMOOTH_FAST),
				createUrbiMotorAnim(animation.eyeLidRight, "rightEyeLid", true, ReetiRemoteRest.DEFAULT_SMOOTH_SLOW),
				createUrbiMotorAnim(animation.eyeLidLeft, "leftEyeLid", true, ReetiRemoteRest.DEFAULT_SMOOTH_SLOW),
				createUrbiLedAnim(animation.ledLeft, UrbiLed.LEFT), 
				createUrbiLedAnim(animation.ledRight, UrbiLed.RIGHT),
				createUrbiTtsAnim(animation.tts, lang, voice, volume, lipSync)
		})); 
		// Lip motor tracks are added only without lipSync.
		if (!lipSync) {
			tracks.addAll(Arrays.asList(new String[] {
				createUrbiMotorAnim(animation.lipCornerRight, "rightLC", true, ReetiRemoteRest.DEFAULT_SMOOTH_FAST),
				createUrbiMotorAnim(animation.lipCornerLeft, "leftLC", true, ReetiRemoteRest.DEFAULT_SMOOTH_FAST),
				createUrbiMotorAnim(animation.lipTop, "topLip", true, ReetiRemoteRest.DEFAULT_SMOOTH_FAST),
				createUrbiMotorAnim(animation.lipBottom, "bottomLip", true, ReetiRemoteRest.DEFAULT_SMOOTH_FAST)
			}));
		}
		
		// remove empty tracks
		List<String> nonEmptyTracks = tracks.stream().filter(s -> !s.trim().isEmpty()).collect(Collectors.toList());
		// An animation with no keyframes queues nothing.
		if (nonEmptyTracks.isEmpty())
			return true;
		
		String urbi;
		// Each track runs its keyframes in sequence and the tracks run side by side: tracks A and
		// B become "{ A } & { B } |".
		if (nonEmptyTracks.size() > 1) {
			// add UrbiScript stagger "&"
			urbi = "{ "
					+ nonEmptyTracks.stream().collect(Collectors.joining(" } & { "))
					+ " }"
					+ " |";
		}
		else {
			// A single track needs no braces and is sent as "A  |".
			urbi = nonEmptyTracks.get(0) + "  |";
		}		
		return sendUrbiCommand(urbi);
	}

	@Override
	public float getSysVolume() {
		try {
			URL url = new URL("http", getIp(), args.getDirectRestPort(), "/sys/volume");
			HttpRequest request = Unirest.get(url.toString());
			String response = request.asString().getBody();
			return Float.valueOf(response);
		}
		catch (MalformedURLException | UnirestException e) {
			return 1.0f;
		}
	}

	@Override
	public boolean setSysVolume(float val)
	{
		try {
			URL url = new URL("http", getIp(), args.getDirectRestPort(), "/sys/volume");
			HttpRequestWithBody request = Unirest.post(url.toString()).queryString("val", val);
			request.asString();
		}
		catch (MalformedURLException | UnirestException e) {
			return false;
		}
		return true;
	}

	/**
	 * Turns each keyframe into a smoothed servo assignment and chains them with pipes, so they run
	 * one after another; an empty track gives an empty string.
	 */
	private String createUrbiMotorAnim(Track<Value> track, String motor, boolean range0To100, float defaultSmooth) {
		List<String> commands = new ArrayList<>();
		
		for(Value kf : track.keyframes) {
			int motorVal;
			if (range0To100) {
				// range0To100 chooses the 0..100 mapping; otherwise the centred mapping is used,
				// where 0 becomes 50.
				motorVal = normalizedToRange0To100((float) kf.val);
			}
			else {
				motorVal = normalizedToReetiMotorVal((float) kf.val);
			}
			
			// The keyframe offset in milliseconds becomes the smoothing time in seconds, so 500
			// gives smooth: 0.5; defaultSmooth is not used.
			commands.add("Global.servo." + motor + "=" + motorVal + " smooth: " + kf.offset / 1000.0f);
		}
		
		// URBI stagger
		return commands.stream().collect(Collectors.joining(" | "));
	}

	/**
	 * Each keyframe becomes a sleep of its offset followed by a colour change, chained in
	 * sequence; left maps to LED index 2 and right to 1.
	 */
	private String createUrbiLedAnim(Track<ColorValue> track, UrbiLed led) {
		List<String> commands = new ArrayList<>();

		for(ColorValue kf : track.keyframes) {
			int r = normalizedToReetiColorVal(kf.val.r);
			int g = normalizedToReetiColorVal(kf.val.g);
			int b = normalizedToReetiColorVal(kf.val.b);
			int ledIdx = (led == UrbiLed.LEFT) ? 2 : 1;

			// Offsets add up because the steps run in sequence: offsets 200 and 300 set the
			// colours at 0.2 s and about 0.5 s plus the time of the first change.
			commands.add("sleep(" + (kf.offset / 1000.0f) +") | Global.servo.changeLedColorRGB(" + ledIdx + "," + r + "," + g + "," + b + "," + 1 + ")");
		}

		// URBI stagger
		return commands.stream().collect(Collectors.joining(" | "));
	}

	
	/**
	 * Builds the same language, voice and volume prefix as say and turns each text keyframe into
	 * one speech call, chained in sequence.
	 */
	private String createUrbiTtsAnim(Track<Text> track, String language, String voice, float volume, Boolean lipSync) {
		if (language == null || language.isEmpty())
			language = defLang;
		if (voice == null || voice.isEmpty())
			voice = defVoice;

		StringBuilder langVoice = new StringBuilder();
		langVoice.append("\\\\language=").append(escapeUrbiString(language));
		langVoice.append(' ');
		langVoice.append("\\\\voice=").append(escapeUrbiString(voice));
		langVoice.append(' ');
		langVoice.append("\\\\volume=").append(normalizedToRange0To100(volume));
		langVoice.append(' ');

		List<String> commands = new ArrayList<>();

		for (Text kf : track.keyframes)
		{
			// Each keyframe text gets the same cleaning as say.
			String text = prepareTtsText(kf.text);

			if (lipSync) {
				commands.add("Global.tts.sayWithSynchro(\"" + langVoice + text + "\")");
			}
			else {
				commands.add("Global.tts.say(\"" + langVoice + text + "\")");
			}
		}

		// URBI stagger
		return commands.stream().collect(Collectors.joining(" | "));
	}

	@Override
	public boolean sendUrbiCommand(String send) {
		if (!(send.trim().isEmpty())) {
			// Gaze stops before the lock is taken so it does not move while the command is
			// pending.
			gaze.setEnabled(false);
			commandQueueLock.lock();			
			try {
				// The increment and enqueue share the lock, so IDs match queue order.
				lastIdGenerated++;
				UrbiScriptCommand cmd = addCommandEchoID(send);
				// Without delayed response the method returns as soon as the command is queued.
				if (args.isDelayedResponse()) {
					try {
						while (!cmd.finished) {
							// await releases the lock, letting the worker take it, and every
							// signalAll wakes this loop to recheck its own finished flag.
							commandQueueCondition.await();
							// Gaze comes back only when the requested flag is set and nothing is
							// left in the queue.
							gaze.setEnabled(gazeBehaviorEnabled && commandQueue.isEmpty());
						}
					}
					catch (InterruptedException e) {
						// An interrupt ends the wait early; the command stays queued and true is
						// still returned.
						e.printStackTrace();
					}
				}			
			}		
			finally {
				commandQueueLock.unlock();
			}
		}

		return true;
	}

	@Override
	public boolean disconnect() throws Exception {
		// Drops commands that have not started and wakes their waiting senders.
		commandQueueLock.lock();
		try {
			// Queued commands are marked finished before the queue is cleared so senders waiting
			// on them return; a command already taken by the worker is not affected.
			commandQueue.forEach(cmd -> cmd.finished = true);
			commandQueue.clear();
			commandQueueCondition.signalAll();
		} finally {
			commandQueueLock.unlock();
		}
		// Closing the streams ends any blocking read the worker is in with an exception, which its
		// loop logs.
		in.close();
		out.close();
		socket.close();
		socket = null;
		in = null;
		out = null;
		// Interruption ends the worker loop.
		if (networkWorkerThread.isAlive()) {
			// An interrupt while the worker waits in take() returns from its loop.
			networkWorkerThread.interrupt();
			networkWorkerThread = null;
		}
		return true;
	}
	
	// ////////////////////////////////////////////
	// HELPER FUNCTIONS
	// ////////////////////////////////////////////

	/*
	 * Maps a normalized value in [-1,1] to the robot motor range [0,100],
	 * with 0 mapped to 50.
	 */
	private int normalizedToReetiMotorVal(float normalize) {
		// Casting truncates toward zero: 0.3 gives 65, 0.013 gives 50, and -1.2 gives -10, clamped
		// to 0.
		int val = (int)(50.0f + normalize * 50.0f); 
		val = Math.max(0, val);
		val = Math.min(val, 100);
		return val;
	}
	
	/*
	 * Escapes a value for use inside an UrbiScript string literal.
	 */
	private String escapeUrbiString(String value) {
		// Null stays null; a value holding a quote and a backslash comes out with each preceded by
		// a backslash.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Truncates before clamping: 0.456 gives 45, 1.5 gives 100 and -0.2 gives 0.
	 */
	private int normalizedToRange0To100(float normalize) {
		int val = (int)(normalize * 100.0f);
		val = Math.max(0, val);
		val = Math.min(val, 100);
		return val;
	}

	/**
	 * Full scale is 1023: 1.0 gives 1023, 0.25 gives 255 and values outside 0..1 are clamped.
	 */
	private int normalizedToReetiColorVal(float normalize) {
		int val = (int)(normalize * 1023.0f);
		val = Math.max(0, val);
		val = Math.min(val, 1023);
		return val;
	}

	/**
	 * With safe smoothing on, 0.1 becomes 0.25 while 0.6 is kept; with it off the value is
	 * returned unchanged.
	 */
	private float checkForSafeSmoothingFast(float smooth) {
		if (args.isSafeSmooth()) {
			return Math.max(0.25f, smooth);
		}
		return smooth;
	}

	/**
	 * Same rule as the fast variant with a floor of 0.45, so 0.3 becomes 0.45.
	 */
	private float checkForSafeSmoothingSlow(float smooth) {
		if (args.isSafeSmooth()) {
			return Math.max(0.45f, smooth);
		}
		return smooth;
	}

}
