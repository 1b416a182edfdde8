/*
 * Runs a Spark HTTP server with a websocket that lets clients drive Reeti robots through a shared
 * static ReetiManager. `init` must run first: it builds the manager, the Gson serialiser and the
 * FreeMarker index template, configures port, websocket and static files, then registers the route
 * groups. Most motor routes read "rname", "val" and "smooth" from the query, play a Pose with one
 * field set, and answer with the robot's whole current pose as JSON via `motorResponse`. Small
 * helpers turn missing or empty query values into null or a given default. `shutdown` stops the
 * Spark server.
 */
package de.peltezo.tools.reetirest.reetirestserver;

import static spark.Spark.get;
import static spark.Spark.port;
import static spark.Spark.post;
import static spark.Spark.staticFiles;
import static spark.Spark.threadPool;
import static spark.Spark.webSocket;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.peltezo.tools.reetirest.animation.Animation;
import de.peltezo.tools.reetirest.animation.AnimationIO;
import de.peltezo.tools.reetirest.common.Color;
import de.peltezo.tools.reetirest.common.Pose;
import de.peltezo.tools.reetirest.reetirestserver.gson.adapter.CommandParser;
import de.peltezo.tools.reetirest.reetirestserver.program.Args;
import de.peltezo.tools.reetirest.reetirestserver.reeti.robot.RobotReeti;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.SocketConnection;
import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.VirtualReeti;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.Part;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Request;
import spark.Spark;
import spark.utils.IOUtils;

/**
 * Implementation of the REST interface to control the Reeti robot.
 */
public final class ReetiRemoteRest {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReetiRemoteRest.class);

  // Access point starts from here for global access
  public static ReetiManager reetiManager;

  /**
   * Smoothing used by the eye pan/tilt and lip routes when "smooth" is absent, and the
   * "smoothFast" default in /pose and /lookAt.
   */
  public static final Float DEFAULT_SMOOTH_FAST = 0.5f;

  /**
   * Smoothing used by the ear, neck and eyelid routes when "smooth" is absent, and the
   * "smoothSlow" default in /pose and /lookAt.
   */
  public static final Float DEFAULT_SMOOTH_SLOW = 1f;

  /**
   * Set in init from CommandParser.getParser(); it serialises poses, so it stays null until init
   * has run.
   */
  private static Gson gson;

  /**
   * Compiled once by initFreemarker and rendered on every request to "/"; it stays null when
   * loading fails, because the IOException is only logged.
   */
  private static Template connectTpl;

  /**
   * Initialise the web server.
   *
   * @param mainArgs
   *          program arguments
   */
  public static void init(String[] mainArgs) {
    // Program arguments supply the REST port and whatever configuration ReetiManager reads from
    // them.
    Args args = new Args(mainArgs);

    // Init reeti
    reetiManager = new ReetiManager(args);

    // Init serialisation
    gson = CommandParser.getParser();

    // Spark only accepts thread pool, port, websocket and static file settings before the first
    // route is mapped, so these calls must precede the init* route registrations below.
    threadPool(0, 0, 0);

    // Init web server
    port(args.getRestPort());
    webSocket("/ws", SocketConnection.class);
    staticFiles.location("/html");

    initFreemarker();

    // Init bindings
    initGeneral(reetiManager);
    // Manual control
    initHead(reetiManager);
    initEyes(reetiManager);
    initMouth(reetiManager);
    initSpecial(reetiManager);

    LOGGER.debug("Reeti Remote REST server started on port " + args.getDirectRestPort());
  }

  /**
   * Loads templates from the classpath folder /templates as UTF-8 and compiles index.html into
   * connectTpl. With RETHROW_HANDLER, a template error during process() surfaces as an exception
   * in the "/" route instead of being written into the page.
   */
  private static void initFreemarker() {
    Configuration cfg = new Configuration(Configuration.VERSION_2_3_27);

    cfg.setClassForTemplateLoading(ReetiRemoteRest.class, "/templates");

    cfg.setDefaultEncoding("UTF-8");
    cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
    cfg.setLogTemplateExceptions(false);
    cfg.setWrapUncheckedExceptions(true);

    try {
      connectTpl = cfg.getTemplate("index.html");
    } catch (IOException e) {
      LOGGER.error("Cannot get index.html template - please check for syntax errors", e);
    }
  }

  /**
   * Registers the general routes (index page, connections, volume, voices).
   *
   * @param reetiManager
   *          manager handling the connected Reetis
   */
  private static void initGeneral(ReetiManager reetiManager) {
    get("/", (request, response) -> {
      // The template's data model holds one key, "cerevoices", the voice list from the manager's
      // Cerevoice instance.
      Map<String, Object> data = new HashMap<>();
      data.put("cerevoices", reetiManager.getCerevoice().getAvailableVoices());

      StringWriter sw = new StringWriter();
      // Rendering happens on every request, so the voice list reflects the manager's state at
      // request time.
      connectTpl.process(data, sw);

      return sw.toString();
    });

    get("/connections", (request, response) -> {
      // Each connection becomes an object with "name", "type" and "ip"; "type" is left out when
      // the reeti is neither a VirtualReeti nor a RobotReeti.
      List<Connection> connections = reetiManager.getConnections();

      JsonArray arr = new JsonArray();

      for (Connection c : connections) {
        JsonObject connObj = new JsonObject();
        connObj.addProperty("name", c.name);

        if (c.reeti instanceof VirtualReeti) {
          connObj.addProperty("type", "virtual");
        } else if (c.reeti instanceof RobotReeti) {
          connObj.addProperty("type", "robot");
        }

        connObj.addProperty("ip", c.reeti.getIp());

        arr.add(connObj);
      }

      return arr.toString();
    });

    get("/available", (request, response) -> {
      List<ReetiManager.AvailableReeti> available = reetiManager.availableReetis();

      JsonArray arr = new JsonArray();
      for (ReetiManager.AvailableReeti a : available) {
        JsonObject obj = new JsonObject();
        obj.addProperty("name", a.name);
        // Only the first of each entry's addresses is reported, as its textual host address.
        obj.addProperty("ip", a.addresses[0].getHostAddress());

        arr.add(obj);
      }

      return arr.toString();
    });

    get("/sys/volume", (request, response) -> {
      // rname picks which connected Reeti is queried; a missing or empty parameter is passed on as
      // null.
      String name = paramStringValue(request, "rname");

      return reetiManager.getSysVolume(name);
    });

    post("/sys/volume", (request, response) -> {
      String name = paramStringValue(request, "rname");
      // val is null when the parameter is absent; a non-numeric value throws NumberFormatException
      // before the manager is called.
      Float val = paramFloatValue(request, "val");

      return reetiManager.setSysVolume(val, name);
    });

    get("/tts/cerevoices", (request, response) -> {
      // Voice names are joined with ";", so two voices "a" and "b" give "a;b" and an empty list
      // gives "".
      return String.join(";", reetiManager.getCerevoice().getAvailableVoices());
    });
  }

  /**
   * Each head route sets a single Pose field from "val" and leaves the rest as a new Pose has
   * them. When "smooth" is absent it falls back to DEFAULT_SMOOTH_SLOW (1), and the same value is
   * passed as both the fast and the slow smoothing.
   */
  private static void initHead(ReetiManager reetiManager) {
    post("/leftEar", (request, response) -> {
      MotorRequest mr = toMotorRequest(request, DEFAULT_SMOOTH_SLOW);

      Pose pose = new Pose();
      pose.earLeft = mr.val;

      reetiManager.playPose(pose, mr.smooth, mr.smooth, mr.rname);

      return motorResponse(reetiManager, mr.rname);
    });

    post("/rightEar", (request, response) -> {
      MotorRequest mr = toMotorRequest(request, DEFAULT_SMOOTH_SLOW);

      Pose pose = new Pose();
      pose.earRight = mr.val;

      reetiManager.playPose(pose, mr.smooth, mr.smooth, mr.rname);

      return motorResponse(reetiManager, mr.rname);
    });

    post("/neckPan", (request, response) -> {
      MotorRequest mr = toMotorRequest(request, DEFAULT_SMOOTH_SLOW);

      Pose pose = new Pose();
      pose.neckPan = mr.val;

      reetiManager.playPose(pose, mr.smooth, mr.smooth, mr.rname);

      return motorResponse(reetiManager, mr.rname);
    });

    post("/neckTilt", (request, response) -> {
      MotorRequest mr = toMotorRequest(request, DEFAULT_SMOOTH_SLOW);

      Pose pose = new Pose();
      pose.neckTilt = mr.val;

      reetiManager.playPose(pose, mr.smooth, mr.smooth, mr.rname);

      return motorResponse(reetiManager, mr.rname);
    });

    post("/neckRoll", (request, response) -> {
      MotorRequest mr = toMotorRequest(request, DEFAULT_SMOOTH_SLOW);

      Pose pose = new Pose();
      pose.neckRoll = mr.val;

      reetiManager.playPose(pose, mr.smooth, mr.smooth, mr.rname);

      return motorResponse(reetiManager, mr.rname);
    });
  }

  /**
   * Eye pan and tilt routes fall back to DEFAULT_SMOOTH_FAST (0.5) and the eyelid routes to
   * DEFAULT_SMOOTH_SLOW (1); otherwise they follow the same one-field Pose pattern as the head
   * routes.
   */
  private static void initEyes(ReetiManager reetiManager) {
    post("/rightEyePan", (request, response) -> {
      MotorRequest mr = toMotorRequest(request, DEFAULT_SMOOTH_FAST);

      Pose pose = new Pose();
      pose.eyeRightPan = mr.val;

      reetiManager.playPose(pose, mr.smooth, mr.smooth, mr.rname);

      return motorResponse(reetiManager, mr.rname);
    });

    post("/leftEyePan", (request, response) -> {
      MotorRequest mr = toMotorRequest(request, DEFAULT_SMOOTH_FAST);

      Pose pose = new Pose();
      pose.eyeLeftPan = mr.val;

      reetiManager.playPose(pose, mr.smooth, mr.smooth, mr.rname);

      return motorResponse(reetiManager, mr.rname);
    });

    post("/rightEyeTilt", (request, response) -> {
      MotorRequest mr = toMotorRequest(request, DEFAULT_SMOOTH_FAST);

      Pose pose = new Pose();
      pose.eyeRightTilt = mr.val;

      reetiManager.playPose(pose, mr.smooth, mr.smooth, mr.rname);

      return motorResponse(reetiManager, mr.rname);
    });

    post("/leftEyeTilt", (request, response) -> {
      MotorRequest mr = toMotorRequest(request, DEFAULT_SMOOTH_FAST);

      Pose pose = new Pose();
      pose.eyeLeftTilt = mr.val;

      reetiManager.playPose(pose, mr.smooth, mr.smooth, mr.rname);

      return motorResponse(reetiManager, mr.rname);
    });

    post("/rightEyeLid", (request, response) -> {
      MotorRequest mr = toMotorRequest(request, DEFAULT_SMOOTH_SLOW);

      Pose pose = new Pose();
      pose.eyeLidRight = mr.val;

      reetiManager.playPose(pose, mr.smooth, mr.smooth, mr.rname);

      return motorResponse(reetiManager, mr.rname);
    });

    post("/leftEyeLid", (request, response) -> {
      MotorRequest mr = toMotorRequest(request, DEFAULT_SMOOTH_SLOW);

      Pose pose = new Pose();
      pose.eyeLidLeft = mr.val;

      reetiManager.playPose(pose, mr.smooth, mr.smooth, mr.rname);

      return motorResponse(reetiManager, mr.rname);
    });
  }

  /**
   * Reads the pose after the action and returns it as JSON, or "" when the manager has no pose for
   * rname.
   */
  private static String motorResponse(ReetiManager reetiManager, String rname) {
    // After an action is completed we return the complete body pose
    Pose pose = reetiManager.pose(rname);

    if (pose != null) {
      return gson.toJson(pose);
    }

    return "";
  }

  /**
   * /say forwards the speech parameters unchanged, and the lip routes use the fast 0.5 smoothing
   * default.
   */
  private static void initMouth(ReetiManager reetiManager) {
    post("/say", (request, response) -> {
      String text = paramStringValue(request, "text");
      String language = paramStringValue(request, "language");
      String voice = paramStringValue(request, "voice");
      Float volume = paramFloatValue(request, "volume");
      // lipSync stays null when absent and is passed through as null, unlike /animation, which
      // turns null into false.
      Boolean lipSync = paramBooleanValue(request, "lipSync");
      String rName = paramStringValue(request, "rname");

      reetiManager.say(language, voice, volume, text, lipSync, rName);

      return motorResponse(reetiManager, rName);
    });

    post("/rightLipCorner", (request, response) -> {
      MotorRequest mr = toMotorRequest(request, DEFAULT_SMOOTH_FAST);

      Pose pose = new Pose();
      pose.lipCornerRight = mr.val;

      reetiManager.playPose(pose, mr.smooth, mr.smooth, mr.rname);

      return motorResponse(reetiManager, mr.rname);
    });

    post("/leftLipCorner", (request, response) -> {
      MotorRequest mr = toMotorRequest(request, DEFAULT_SMOOTH_FAST);

      Pose pose = new Pose();
      pose.lipCornerLeft = mr.val;

      reetiManager.playPose(pose, mr.smooth, mr.smooth, mr.rname);

      return motorResponse(reetiManager, mr.rname);
    });

    post("/topLip", (request, response) -> {
      MotorRequest mr = toMotorRequest(request, DEFAULT_SMOOTH_FAST);

      Pose pose = new Pose();
      pose.lipTop = mr.val;

      reetiManager.playPose(pose, mr.smooth, mr.smooth, mr.rname);

      return motorResponse(reetiManager, mr.rname);
    });

    post("/bottomLip", (request, response) -> {
      MotorRequest mr = toMotorRequest(request, DEFAULT_SMOOTH_FAST);

      Pose pose = new Pose();
      pose.lipBottom = mr.val;

      reetiManager.playPose(pose, mr.smooth, mr.smooth, mr.rname);

      return motorResponse(reetiManager, mr.rname);
    });
  }

  /**
   * Routes that act on a whole robot or on files. Several of them return the manager's own result
   * rather than the pose JSON.
   */
  private static void initSpecial(ReetiManager reetiManager) {
    post("/neutralPosition", (request, response) -> {
      String rName = paramStringValue(request, "rname");

      reetiManager.neutralPosition(rName);

      return motorResponse(reetiManager, rName);
    });

    post("/takePicture", (request, response) -> {
      String camParam = paramStringValue(request, "cam");

      FileRequest fr = toFileRequest(request);
      // Any "cam" value other than exactly "left", including an absent one, selects the right
      // camera.
      Camera cam = "left".equals(camParam) ? Camera.LEFT : Camera.RIGHT;

      // The manager's takePicture result is the response body; no pose is returned here.
      return reetiManager.takePicture(cam, fr.file, fr.rname);
    });

    post("/playPoseByName", (request, response) -> {
      FileRequest fr = toFileRequest(request);

      reetiManager.playPose(fr.file, fr.rname);

      return motorResponse(reetiManager, fr.rname);
    });

    post("/playSequence", (request, response) -> {
      FileRequest fr = toFileRequest(request);

      reetiManager.playSequence(fr.file, fr.rname);

      return motorResponse(reetiManager, fr.rname);
    });

    post("/playMove", (request, response) -> {
      FileRequest fr = toFileRequest(request);

      reetiManager.playMove(fr.file, fr.rname);

      return motorResponse(reetiManager, fr.rname);
    });

    post("/connect", (request, response) -> {
      String ip = paramStringValue(request, "ip");
      String name = paramStringValue(request, "rname");
      String lang = paramStringValue(request, "language");
      String voice = paramStringValue(request, "voice");

      // The response is whatever connect returns; language and voice are null when not given.
      return reetiManager.connect(ip, name, lang, voice);
    });

    post("/disconnect", (request, response) -> {
      String name = paramStringValue(request, "rname");

      return reetiManager.disconnect(name);
    });

    post("/getPicture", (request, response) -> {
      FileRequest fr = toFileRequest(request);

      return reetiManager.getPicture(fr.file, fr.rname);
    });

    post("/getFile", (request, response) -> {
      FileRequest fr = toFileRequest(request);

      return reetiManager.getFile(fr.file, fr.rname);
    });

    // Builds a full Pose from the query, one parameter per motor plus two LED colours. Every field
    // is assigned, so a missing parameter sets that field to null.
    post("/pose", (request, response) -> {
      Float smoothFast = paramFloatValue(request, "smoothFast", DEFAULT_SMOOTH_FAST);
      Float smoothSlow = paramFloatValue(request, "smoothSlow", DEFAULT_SMOOTH_SLOW);
      // A single "smooth" overrides both smoothFast and smoothSlow when present.
      Float smooth = paramFloatValue(request, "smooth");
      String rName = paramStringValue(request, "rname");

      Pose pose = new Pose();
      pose.earLeft = paramFloatValue(request, "leftEar");
      pose.earRight = paramFloatValue(request, "rightEar");
      pose.neckPan = paramFloatValue(request, "neckPan");
      pose.neckTilt = paramFloatValue(request, "neckTilt");
      pose.neckRoll = paramFloatValue(request, "neckRoll");
      pose.lipCornerLeft = paramFloatValue(request, "lipCornerLeft");
      pose.lipCornerRight = paramFloatValue(request, "lipCornerRight");
      pose.lipBottom = paramFloatValue(request, "bottomLip");
      pose.lipTop = paramFloatValue(request, "topLip");
      pose.eyeLeftPan = paramFloatValue(request, "leftEyePan");
      pose.eyeRightPan = paramFloatValue(request, "rightEyePan");
      pose.eyeLeftTilt = paramFloatValue(request, "leftEyeTilt");
      pose.eyeRightTilt = paramFloatValue(request, "rightEyeTilt");
      pose.eyeLidLeft = paramFloatValue(request, "leftEyeLid");
      pose.eyeLidRight = paramFloatValue(request, "rightEyeLid");
      pose.ledLeft = paramColorValue(request, "ledLeft");
      pose.ledRight = paramColorValue(request, "ledRight");

      // With smooth=0.2 the call is playPose(pose, 0.2, 0.2) and its return value becomes the
      // body. Without smooth and without the two specific values it is playPose(pose, 0.5, 1), and
      // the body is the pose JSON.
      if (smooth != null) {
        return reetiManager.playPose(pose, smooth, smooth, rName);
      } else {
        reetiManager.playPose(pose, smoothFast, smoothSlow, rName);

        return motorResponse(reetiManager, rName);
      }
    });

    get("/pose/default", (request, response) -> {
      String rName = paramStringValue(request, "rname");
      // "" is returned when the manager has no default pose for rName.
      Pose pose = reetiManager.getDefaultPose(rName);

      if (pose != null) {
        return gson.toJson(pose);
      }

      return "";
    });

    post("/animation", (request, response) -> {
      String rName = paramStringValue(request, "rname");
      String xml = paramStringValue(request, "xml");
      String language = paramStringValue(request, "language");
      String voice = paramStringValue(request, "voice");
      // Volume defaults to 1 here, whereas /say passes null when volume is absent.
      Float volume = paramFloatValue(request, "volume", 1f);
      Boolean lipSync = paramBooleanValue(request, "lipSync");

      // getBytes() uses the platform default charset to turn the XML text into the stream that
      // AnimationIO parses.
      ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes());

      Animation animation = AnimationIO.fromXml(stream);
      stream.close();

      // A null lipSync is treated as false.
      reetiManager.animation(rName, animation, language, voice, volume, lipSync != null && lipSync);

      return motorResponse(reetiManager, rName);
    });

    post("/getPoses", (request, response) -> {
      String rName = paramStringValue(request, "rname");

      return reetiManager.getPoses(rName);
    });

    post("/getSequences", (request, response) -> {
      String rName = paramStringValue(request, "rname");

      return reetiManager.getSequences(rName);
    });

    post("/getMoves", (request, response) -> {
      String rName = paramStringValue(request, "rname");

      return reetiManager.getMoves(rName);
    });

    post("/getFiles", (request, response) -> {
      String rName = paramStringValue(request, "rname");
      String path = paramStringValue(request, "path");

      return reetiManager.getFiles(path, rName);
    });

    // Jetty parses multipart bodies only when the "org.eclipse.jetty.multipartConfig" attribute is
    // set before the first getPart call. Parts larger than memory are spooled to /tmp.
    post("/sendFile", (request, response) -> {
      // file is uploaded to the temporary location specified by MultipartConfigElement
      MultipartConfigElement multipartConfigElement = new MultipartConfigElement("/tmp");

      request.raw().setAttribute("org.eclipse.jetty.multipartConfig", multipartConfigElement);

      BufferedReader in;
      String paramRname = null;

      // The rname part is optional; only its first line is read, then trimmed.
      if (request.raw().getPart("rname") != null) {
        in = new BufferedReader(new InputStreamReader(request.raw()
                .getPart("rname").getInputStream()));
        paramRname = in.readLine();
      }

      String rName = paramRname != null ? paramRname.trim() : null;

      in = new BufferedReader(new InputStreamReader(request.raw()
              .getPart("path").getInputStream()));
      String paramDest = in.readLine();
      String destination = paramDest != null ? paramDest.trim() : null;

      // only the bare file name is used so the upload cannot escape the working directory
      File file = new File(new File(request.raw().getPart("file").getSubmittedFileName()).getName());
      // The relative path resolves against the process working directory. Files.write creates the
      // file or truncates an existing file of the same name.
      Path path = Paths.get(file.getPath());

      byte[] bytes = IOUtils.toByteArray(request.raw().getPart("file").getInputStream());
      Files.write(path, bytes);

      // The locally written file and the trimmed destination are handed to the manager, whose
      // result is the response body.
      return reetiManager.sendFile(file, destination, rName);
    });

    // Makes every command end with "|": a trailing ";", "," or "&" is replaced and any other
    // ending gets "|" appended. For example "a;" becomes "a|", "a" becomes "a|", "a|" is unchanged
    // and "a;;" becomes "a;|". A null command stays null.
    post("/sendURBI", (request, response) -> {
      String rName = paramStringValue(request, "rname");
      String command = paramStringValue(request, "command");
      String sanitized = command;

      if (command != null && !command.endsWith("|")) {
        if (command.endsWith(";") || command.endsWith(",") || command.endsWith("&")) {
          sanitized = command.substring(0, command.length() - 1) + "|";
        } else {
          sanitized = command + "|";
        }
      }

      return reetiManager.sendUrbiCommand(sanitized, rName);
    });

    post("/isReady", (request, response) -> {
      String rName = paramStringValue(request, "rname");

      return reetiManager.isReady(rName);
    });

    // Origin and target coordinates default to 0 and headRatio to 0.5. The smoothing and the
    // response follow the same rule as /pose: a single "smooth" returns lookAt's result, otherwise
    // the pose JSON.
    post("/lookAt", (request, response) -> {
      String rName = paramStringValue(request, "rname");
      Float offsetX = paramFloatValue(request, "originX", 0f);
      Float offsetY = paramFloatValue(request, "originY", 0f);
      Float offsetZ = paramFloatValue(request, "originZ", 0f);
      Float coorX = paramFloatValue(request, "x", 0f);
      Float coorY = paramFloatValue(request, "y", 0f);
      Float coorZ = paramFloatValue(request, "z", 0f);
      Float head = paramFloatValue(request, "headRatio", 0.5f);
      Boolean forceLook = paramBooleanValue(request, "forceLook");
      Boolean takeClosest = paramBooleanValue(request, "takeClosest");
      Float smoothFast = paramFloatValue(request, "smoothFast", DEFAULT_SMOOTH_FAST);
      Float smoothSlow = paramFloatValue(request, "smoothSlow", DEFAULT_SMOOTH_SLOW);
      Float smooth = paramFloatValue(request, "smooth");

      if (smooth != null) {
        return reetiManager.lookAt(offsetX, offsetY, offsetZ, coorX, coorY, coorZ,
                head, smooth, smooth, forceLook, takeClosest, rName);
      } else {
        reetiManager.lookAt(offsetX, offsetY, offsetZ, coorX, coorY, coorZ,
                head, smoothFast, smoothSlow, forceLook, takeClosest, rName);

        return motorResponse(reetiManager, rName);
      }
    });

    post("/playSound", (request, response) -> {
      FileRequest fr = toFileRequest(request);

      return reetiManager.playSound(fr.file, fr.rname);
    });

    post("/audio/play", (request, response) -> {
      String name = paramStringValue(request, "rname");
      String uuid = paramStringValue(request, "cacheFile");
      // The default of 1 makes the value non-null, so unboxing to float cannot fail here; a
      // non-numeric value still throws.
      float vol = paramFloatValue(request, "volume", 1f);

      return reetiManager.playAudio(uuid, vol, name);
    });

    post("/audio/stopURBI", (request, response) -> {
      String name = paramStringValue(request, "rname");

      return reetiManager.stopAudio(name);
    });

    post("/gaze/enabled", (request, response) -> {
      String name = paramStringValue(request, "rname");
      // val stays null when absent, and Boolean.valueOf makes any text other than "true" (any
      // case) false.
      Boolean val = paramBooleanValue(request, "val");

      return reetiManager.setGazeEnabled(val, name);
    });

    get("/cache/get", (request, response) -> {
      String uuid = paramStringValue(request, "uuid");

      // The uuid may be null when the parameter is absent; the response is whatever cacheGet
      // returns.
      return reetiManager.cacheGet(uuid);
    });

    // The multipart config must be set before getParts() forces Jetty to parse the body; only
    // after that are the parts read.
    post("/cache/put", (request, response) -> {
      MultipartConfigElement multipartConfigElement = new MultipartConfigElement("/tmp");

      request.raw().setAttribute("org.eclipse.jetty.multipartConfig", multipartConfigElement);
      request.raw().getParts();
      // inMemory is the whole "inMemory" part with its lines concatenated and trimmed, or null
      // when there is no such part.
      String inMemory = multipartStringValue(request, "inMemory");

      Part file = request.raw().getPart("file");

      // A request without a "file" part answers false without touching the cache.
      if (file == null) {
        return false;
      }

      String filename = file.getSubmittedFileName();
      byte[] fileData = IOUtils.toByteArray(file.getInputStream());

      // Boolean.valueOf gives true only for "true" in any case, so "yes" or an absent part both
      // mean false.
      return reetiManager.cachePut(filename, fileData, inMemory != null ? Boolean.valueOf(inMemory) : false);
    });
  }

  /**
   * Holds the three values every single-motor route reads through toMotorRequest.
   */
  private static class MotorRequest {
    public Float val;
    public Float smooth;
    public String rname;
  }

  /**
   * Holds the file name and robot name read by toFileRequest for file-based routes.
   */
  private static class FileRequest {
    public String file;
    public String rname;
  }

  /**
   * Returns the trimmed parsed value, or defaultVal when the parameter is missing or "". For
   * example " 0.3 " gives 0.3. A whitespace-only value is not empty, trims to "" and makes
   * Float.valueOf throw NumberFormatException.
   */
  private static Float paramFloatValue(Request request, String param, Float defaultVal) {
    String paramValue = request.queryParams(param);
    Float value = null;

    if (paramValue != null && !paramValue.isEmpty()) {
      value = Float.valueOf(paramValue.trim());
    } else {
      value = defaultVal;
    }

    return value;
  }

  /**
   * Same parsing with no default, so a missing or empty parameter yields null.
   */
  private static Float paramFloatValue(Request request, String param) {
    return paramFloatValue(request, param, null);
  }

  /**
   * Integer counterpart of paramFloatValue: null when missing or empty, otherwise a trimmed
   * Integer.valueOf that throws NumberFormatException on non-numeric text.
   */
  private static Integer paramIntegerValue(Request request, String param) {
    String paramValue = request.queryParams(param);
    Integer value = null;

    if (paramValue != null && !paramValue.isEmpty()) {
      value = Integer.valueOf(paramValue.trim());
    }

    return value;
  }

  /**
   * Returns the trimmed value or null. Emptiness is checked before trimming, so "  " yields ""
   * rather than null.
   */
  private static String paramStringValue(Request request, String param) {
    String paramValue = request.queryParams(param);

    String value = null;
    if (paramValue != null && !paramValue.isEmpty()) {
      value = paramValue.trim();
    }

    return value;
  }

  /**
   * Missing or empty gives null; otherwise true only for "true" in any case and false for any
   * other text.
   */
  private static Boolean paramBooleanValue(Request request, String param) {
    String paramValue = request.queryParams(param);

    Boolean value = null;
    if (paramValue != null && !paramValue.isEmpty()) {
      value = Boolean.valueOf(paramValue.trim());
    }

    return value;
  }

  /**
   * Missing or empty gives null; otherwise the trimmed text is handed to Color.parseString.
   */
  private static Color paramColorValue(Request request, String param) {
    String paramValue = request.queryParams(param);
    Color value = null;

    if (paramValue != null && !paramValue.isEmpty()) {
      value = Color.parseString(paramValue.trim());
    }

    return value;
  }

  /**
   * val may be null, but smooth never is, because it falls back to the caller's defaultSmooth (0.5
   * or 1 in the routes here).
   */
  private static MotorRequest toMotorRequest(Request request, float defaultSmooth) {
    MotorRequest mr = new MotorRequest();
    mr.rname = paramStringValue(request, "rname");
    mr.val = paramFloatValue(request, "val");
    mr.smooth = paramFloatValue(request, "smooth", defaultSmooth);

    return mr;
  }

  /**
   * Both fields are trimmed query values, or null when missing or empty.
   */
  private static FileRequest toFileRequest(Request request) {
    FileRequest fr = new FileRequest();
    fr.file = paramStringValue(request, "file");
    fr.rname = paramStringValue(request, "rname");

    return fr;
  }

  /**
   * Reads a whole multipart part as text, joining lines with no separator and trimming the result,
   * so "a\nb" becomes "ab". It returns null when the part is absent and needs the multipart config
   * attribute to be set beforehand.
   */
  private static String multipartStringValue(Request request, String part) throws IOException, ServletException {
    Part p = request.raw().getPart(part);

    if (p != null) {
      BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String val = in.lines().collect(Collectors.joining());

      return val.trim();
    }

    return null;
  }

  /**
   * Stops the Spark server started by init.
   */
  public static void shutdown() {
    Spark.stop();
  }

}
