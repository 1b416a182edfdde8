/*
 * Wraps one robot's HTTP control API: each public method builds a Unirest request for one path on
 * host and port, adds its parameters, and either hands it to send or reads the body itself. Every
 * request carries the rname value, so the server can tell which robot is meant. Calls block until
 * the response arrives. Bodies that pass through send are parsed as Pose JSON, and the last
 * non-null result is kept for getPose. Transport errors never reach the caller: send drops them,
 * and the reading methods return null, 1 or an empty list instead.
 */
package de.peltezo.tools.reetirest.api;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.BaseRequest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;
import com.mashape.unirest.request.body.MultipartBody;

import de.peltezo.tools.reetirest.common.Pose;
import de.peltezo.tools.reetirest.common.Vector3;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class RestConnection {
    final String host;
    final int port;
    final Gson gson = new Gson();
    /**
     * Sent with every request: as the rname query parameter on GET and POST, and as a form field
     * on multipart uploads.
     */
    final String rname;
    /**
     * The last pose parsed from a response that went through send. It stays null until such a
     * response arrives. defaultPose, sysVolume and cerevoices read their own bodies, so they never
     * update it.
     */
    private Pose pose;

    public Pose getPose() {
        return pose;
    }


    public RestConnection(String host, int port, String name) {
        this.host = host;
        this.port = port;
        this.rname = name;
    }

    /**
     * Only the four listed enum values map to a voice and language. For example, EN_KATE sends
     * voice=Kate and language=English. Any other value, including null, sends neither parameter.
     */
    public void say(String text, Reeti.LangVoice langVoice, boolean lipSync, float volume) {
        String voice = null, lang = null;
        if (langVoice == Reeti.LangVoice.DE_STEFAN) {
            voice = "Stefan";
            lang = "German";
        } else if (langVoice == Reeti.LangVoice.DE_KATRIN) {
            voice = "Katrin";
            lang = "German";
        } else if (langVoice == Reeti.LangVoice.EN_SIMON) {
            voice = "Simon";
            lang = "English";
        } else if (langVoice == Reeti.LangVoice.EN_KATE) {
            voice = "Kate";
            lang = "English";
        }
        HttpRequestWithBody request = postRequest("/say")
                .queryString("text", text)
                .queryString("lipSync", Boolean.toString(lipSync))
                .queryString("volume", volume);
        if (voice != null && lang != null) {
            request.queryString("language", lang).queryString("voice", voice);
        }
        send(request);
    }

    /**
     * Unlike the enum overload, this sends only a voice name and no language, and only when
     * cerevoice is non-null.
     */
    public void say(String text, String cerevoice, boolean lipSync, float volume) {
        HttpRequestWithBody request = postRequest("/say")
                .queryString("text", text)
                .queryString("lipSync", Boolean.toString(lipSync))
                .queryString("volume", volume);
        if (cerevoice != null) {
            request.queryString("voice", cerevoice);
        }
        send(request);
    }

    public void leftEar(float val, Float smooth) {
        sendMotorVal("/leftEar", val, smooth);
    }

    public void rightEar(float val, Float smooth) {
        sendMotorVal("/rightEar", val, smooth);
    }

    public void neckPan(float val, Float smooth) {
        sendMotorVal("/neckPan", val, smooth);
    }

    public void neckTilt(float val, Float smooth) {
        sendMotorVal("/neckTilt", val, smooth);
    }

    public void neckRoll(float val, Float smooth) {
        sendMotorVal("/neckRoll", val, smooth);
    }

    public void rightEyePan(float val, Float smooth) {
        sendMotorVal("/rightEyePan", val, smooth);
    }

    public void rightEyeTilt(float val, Float smooth) {
        sendMotorVal("/rightEyeTilt", val, smooth);
    }

    public void leftEyePan(float val, Float smooth) {
        sendMotorVal("/leftEyePan", val, smooth);
    }

    public void leftEyeTilt(float val, Float smooth) {
        sendMotorVal("/leftEyeTilt", val, smooth);
    }

    public void rightEyeLid(float val, Float smooth) {
        sendMotorVal("/rightEyeLid", val, smooth);
    }

    public void leftEyeLid(float val, Float smooth) {
        sendMotorVal("/leftEyeLid", val, smooth);
    }

    public void rightLipCorner(float val, Float smooth) {
        sendMotorVal("/rightLipCorner", val, smooth);
    }

    public void leftLipCorner(float val, Float smooth) {
        sendMotorVal("/leftLipCorner", val, smooth);
    }

    public void topLip(float val, Float smooth) {
        sendMotorVal("/topLip", val, smooth);
    }

    public void bottomLip(float val, Float smooth) {
        sendMotorVal("/bottomLip", val, smooth);
    }

    public void neutralPosition() {
        send(postRequest("/neutralPosition"));
    }

    /**
     * A null origin is sent as 0,0,0. vec must be non-null because its fields are read directly.
     * directLook goes to the server under the name headRatio.
     */
    public void lookAt(Vector3 vec, Vector3 origin, float directLook) {
        float originX = origin != null ? origin.x : 0f;
        float originY = origin != null ? origin.y : 0f;
        float originZ = origin != null ? origin.z : 0f;
        send(postRequest("/lookAt")
                .queryString("headRatio", directLook)
                .queryString("x", vec.x)
                .queryString("y", vec.y)
                .queryString("z", vec.z)
                .queryString("originX", originX)
                .queryString("originY", originY)
                .queryString("originZ", originZ));
    }


    /**
     * Only non-null fields become parameters, so a partly filled Pose moves just those motors.
     * Several server names differ from the field names: earLeft is sent as leftEar, lipBottom as
     * bottomLip and eyeLidLeft as leftEyeLid. smooth is optional.
     */
    public void pose(Pose pose, Float smooth) {
        HttpRequestWithBody request = postRequest("/pose");
        if (pose.earLeft != null)
            request.queryString("leftEar", pose.earLeft);
        if (pose.earRight != null)
            request.queryString("rightEar", pose.earRight);
        if (pose.neckPan != null)
            request.queryString("neckPan", pose.neckPan);
        if (pose.neckTilt != null)
            request.queryString("neckTilt", pose.neckTilt);
        if (pose.neckRoll != null)
            request.queryString("neckRoll", pose.neckRoll);
        if (pose.lipCornerLeft != null)
            request.queryString("lipCornerLeft", pose.lipCornerLeft);
        if (pose.lipCornerRight != null)
            request.queryString("lipCornerRight", pose.lipCornerRight);
        if (pose.lipBottom != null)
            request.queryString("bottomLip", pose.lipBottom);
        if (pose.lipTop != null)
            request.queryString("topLip", pose.lipTop);
        if (pose.eyeLeftPan != null)
            request.queryString("leftEyePan", pose.eyeLeftPan);
        if (pose.eyeLeftTilt != null)
            request.queryString("leftEyeTilt", pose.eyeLeftTilt);
        if (pose.eyeRightPan != null)
            request.queryString("rightEyePan", pose.eyeRightPan);
        if (pose.eyeRightTilt != null)
            request.queryString("rightEyeTilt", pose.eyeRightTilt);
        if (pose.eyeLidLeft != null)
            request.queryString("leftEyeLid", pose.eyeLidLeft);
        if (pose.eyeLidRight != null)
            request.queryString("rightEyeLid", pose.eyeLidRight);
        if (pose.ledLeft != null)
            request.queryString("ledLeft", pose.ledLeft);
        if (pose.ledRight != null)
            request.queryString("ledRight", pose.ledRight);
        if (smooth != null)
            request.queryString("smooth", smooth);
        send(request);
    }


    /**
     * Uploads the stream as a multipart file field. rname and inMemory travel as form fields, not
     * as query parameters. Returns the raw response body, or null if the transport fails.
     */
    public String cache(InputStream stream, String filename, boolean inMemory) {
        try {
            return multipartRequest("/cache/put").field("file", stream, filename).field("inMemory", inMemory).asString().getBody();
        } catch (UnirestException e) {
            return null;
        }
    }

    /**
     * uuid is sent as cacheFile. It names a file already on the server, such as one stored through
     * cache.
     */
    public void playAudio(String uuid, float volume) {
        HttpRequestWithBody request = postRequest("/audio/play")
                .queryString("cacheFile", uuid)
                .queryString("volume", volume);
        send(request);
    }

    public void stopAudioURBI() {
        HttpRequestWithBody request = postRequest("/audio/stopURBI");
        send(request);
    }


    /**
     * Reads the body directly instead of calling send, so the stored pose is left unchanged.
     */
    public Pose defaultPose() {
        try {
            HttpRequest request = getRequest("/pose/default");
            return gson.fromJson(request.asString().getBody(), Pose.class);
        } catch (UnirestException e) {
            return null;
        }
    }

    /**
     * Parses the whole body as a float. A transport failure yields 1f rather than an exception.
     */
    public float sysVolume() {
        try {
            HttpRequest request = getRequest("/sys/volume");
            String result = request.asString().getBody();
            return Float.valueOf(result);

        } catch (UnirestException e) {
            return 1f;
        }
    }

    public void sysVolume(float val) {
        HttpRequestWithBody request = postRequest("/sys/volume");
        request.queryString("val", String.valueOf(val));
        send(request);
    }

    public List<String> cerevoices() {
        try {
            HttpRequest request = getRequest("/tts/cerevoices");
            String body = request.asString().getBody();
            // The body is a semicolon-separated list, so "a;b" gives two names. Arrays.asList
            // returns a fixed-size list, so callers cannot add to it or remove from it.
            return Arrays.asList(body.split(";"));

        } catch (UnirestException e) {
            return new ArrayList<>();
        }
    }


    /**
     * Shared by every single-motor method. val is always sent, and smooth only when non-null.
     */
    private void sendMotorVal(String path, float val, Float smooth) {
        HttpRequestWithBody request = postRequest(path)
                .queryString("val", val);
        if (smooth != null)
            request.queryString("smooth", String.valueOf(smooth));

         send(request);
    }

    /**
     * A non-null cerevoice takes priority over langVoice: voice and language are cleared first.
     * For example, DE_STEFAN plus cerevoice "x" sends only voice=x and no language.
     */
    public void playAnimation(String xml, Reeti.LangVoice langVoice, String cerevoice, boolean lipSync, float volume) {
        String voice = null, lang = null;
        if (langVoice == Reeti.LangVoice.DE_STEFAN) {
            voice = "Stefan";
            lang = "German";
        } else if (langVoice == Reeti.LangVoice.DE_KATRIN) {
            voice = "Katrin";
            lang = "German";
        } else if (langVoice == Reeti.LangVoice.EN_SIMON) {
            voice = "Simon";
            lang = "English";
        } else if (langVoice == Reeti.LangVoice.EN_KATE) {
            voice = "Kate";
            lang = "English";
        }
        if (cerevoice != null) {
            voice = lang = null;
        }
        HttpRequestWithBody request = postRequest("/animation")
                .queryString("xml", xml)
                .queryString("lipSync", Boolean.toString(lipSync))
                .queryString("volume", volume);
        if (voice != null && lang != null) {
            request.queryString("language", lang).queryString("voice", voice);
        }
        if (cerevoice != null) {
            request.queryString("voice", cerevoice);
        }
        send(request);
    }

    public void playPoseFile(String file) {
        HttpRequestWithBody request = postRequest("/playPoseByName")
                .queryString("file", file);
        send(request);
    }

    public void playMoveFile(String file) {
        HttpRequestWithBody request = postRequest("/playMove")
                .queryString("file", file);
        send(request);
    }


    public void playSequenceFile(String file) {
        HttpRequestWithBody request = postRequest("/playSequence")
                .queryString("file", file);
        send(request);
    }

    public void gazeEnabled(boolean gazeEnabled) {
        HttpRequestWithBody request = postRequest("/gaze/enabled")
                .queryString("val", gazeEnabled);
        send(request);
    }

    /*
    +++++++++++++++++++++++
    Private helper Methods
    +++++++++++++++++++++++
    */

    private URL toUrl(String path) throws MalformedURLException {
        return new URL("http", this.host, this.port, path);
    }

    private HttpRequestWithBody postRequest(String path) {
        try {
            URL url = toUrl(path);
            // This is where rname is added to every POST.
            return Unirest.post(url.toString()).queryString("rname", rname);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private HttpRequest getRequest(String path) {
        try {
            URL url = toUrl(path);
            return Unirest.get(url.toString()).queryString("rname", rname);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private MultipartBody multipartRequest(String path) {
        try {
            URL url = toUrl(path);
            // Multipart bodies take rname as a form field, because the request body holds the data
            // here.
            return Unirest.post(url.toString()).field("rname", rname);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Response bodies are used only to refresh the stored pose. JSON that is not a pose, or a body
     * that parses to null, leaves the previous pose in place. Transport exceptions are swallowed,
     * so callers get no signal that a command failed.
     */
    private void send(BaseRequest request) {
        try {
            String body = request.asString().getBody();
            try {
                Pose pose = gson.fromJson(body, Pose.class);
                if (pose != null) {
                    this.pose = pose;
                }
            } catch (JsonSyntaxException e) {
                //not a pose - nothing to do
            }
        } catch (UnirestException e) {
        }
    }
}
