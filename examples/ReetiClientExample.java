/*
 * Command-line demo of the client library. Given a server host and a robot name, it moves the
 * neck, sets the LEDs and voice, speaks and plays a short nod. It then looks at a point, prints
 * the pose, switches the LEDs off and returns to the neutral pose.
 */
import de.peltezo.tools.reetirest.animation.Animation;
import de.peltezo.tools.reetirest.animation.Value;
import de.peltezo.tools.reetirest.api.Reeti;
import de.peltezo.tools.reetirest.common.Color;
import de.peltezo.tools.reetirest.common.PoseIO;
import de.peltezo.tools.reetirest.common.Vector3;

/**
 * Drives a robot that is connected to a running server (POST /connect) through the client library.
 *
 * java -cp 002_reetirestserver/target/reetirestserver.jar examples/ReetiClientExample.java <host> <rname>
 */
public class ReetiClientExample {

    public static void main(String[] args) {
        // args[0] is the server host and args[1] the robot's name there; with fewer arguments this
        // throws ArrayIndexOutOfBoundsException.
        Reeti reeti = new Reeti(args[0], args[1]);

        reeti.neckPan(0.5f);
        System.out.println("after neckPan: " + PoseIO.toJson(reeti.getPose()));

        reeti.led(new Color(1f, 0f, 0f), new Color(0f, 0f, 1f));
        // The voice is set before say so that the sentence uses it.
        reeti.setLangVoice(Reeti.LangVoice.EN_KATE);
        reeti.say("Hello, I am Reeti.");

        Animation nod = new Animation();
        nod.neckTilt.keyframes.add(new Value(300, 0.5));
        nod.neckTilt.keyframes.add(new Value(300, -0.2));
        nod.earLeft.keyframes.add(new Value(400, 0.9));
        reeti.playAnimation(nod);

        reeti.lookAt(new Vector3(30f, 100f, 10f));
        System.out.println("pose: " + PoseIO.toJson(reeti.getPose()));

        // Ends with LEDs off and the neutral pose, leaving the robot at rest.
        reeti.ledOff();
        reeti.neutralPosition();
    }
}
