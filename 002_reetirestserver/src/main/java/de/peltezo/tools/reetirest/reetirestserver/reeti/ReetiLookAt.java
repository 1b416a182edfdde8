package de.peltezo.tools.reetirest.reetirestserver.reeti;

import de.peltezo.tools.reetirest.common.Pose;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides simple look at functionality by calculating a simple reeti pose for a given target.
 */
public class ReetiLookAt {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReetiLookAt.class);

    /**
     * Calculate a simple Pose to look at the given position.
     * At the moment this just sets the normalized pan/tilt values.
     * <p>
     * Behaviour can be adjusted with 'ratioHead', 'forceLook' and 'takeClosest'.
     * 'forceLook' shifts the excess angle of the head to the eyes and vice versa.
     * 'takeClosest' just takes the maximum angles possible (eg. 1.0 as normalized and ratio-corrected value)
     * If 'takeClosest' is false and the angles are too high, it will stop and log a debug message.
     *
     * @param offsetXCm          x offset of the agent in centimeter.
     * @param offsetYCm          y offset of the agent in centimeter.
     * @param offsetZCm          z offset of the agent in centimeter.
     * @param targetXCm          target position on the x axis in centimeter.
     * @param targetYCm          target position on the y axis in centimeter.
     * @param targetZCm          target position on the z axis in centimeter.
     * @param ratioHead          proportion of head-movement (0-1). If chosen 1, the eyes will stay centered
     * @param forceLook          redistributes the angles between head and eyes if one of them exceeds its limit
     * @param takeClosest        lets the agent move only so far as it can. If chosen false and the angles are too high, method will stop
     * @return a simple pose for the reeti, or null if the angles are too high and 'takeClosest' is false.
     */
    public static Pose lookAt(Float offsetXCm, Float offsetYCm, Float offsetZCm,
                              Float targetXCm, Float targetYCm, Float targetZCm, Float ratioHead, Boolean forceLook, Boolean takeClosest) {

        Pose result = new Pose();

        // Target is shifted into the agent's frame before any angle is computed.
        targetXCm = targetXCm + offsetXCm;
        targetYCm = targetYCm + offsetYCm;
        targetZCm = targetZCm + offsetZCm;

        //calculate Angle for horizontal movement:
        float horizontalAngle = (targetXCm != 0) ? (float) Math.toDegrees(Math.acos((targetYCm) / Math.sqrt(targetYCm * targetYCm + (targetXCm) * (targetXCm)))) : 0;
        // With ratioHead 0.5 and 45 deg, the neck gets 22.5 and the eye 22.5.
        result.neckPan = horizontalAngle * ratioHead;
        result.eyeRightPan = horizontalAngle - result.neckPan;

        // redistribute head/eye values if forceLook chosen
        if (forceLook) {
            // check if headangle out of constraints
            if (result.neckPan > 70.0F) {
                // Neck excess over 70 deg moves to the eye, which may then exceed 45.
                result.eyeRightPan = result.eyeRightPan + (result.neckPan - 70.0F);
                result.neckPan = 70.0F;
            }
            // check if eyeangle out of constraints
            if (result.eyeRightPan > 45.0F) {
                // Eye excess moves back to the neck, which may exceed 70 again; the check below
                // handles that.
                result.neckPan = result.neckPan + (result.eyeRightPan - 45.0F);
                result.eyeRightPan = 45.0F;
            }
        }
        // Check if within constraints
        if (result.neckPan > 70.0F || result.eyeRightPan > 45.0F) {
            if (!takeClosest) {

                // The logs call pan "Vertical" and tilt "Horizontal"; the code decides by the
                // field names.
                LOGGER.debug("Vertical Head-Angle(" + result.neckPan + "deg >70deg) or Eye-Angle " +
                        "(" + result.eyeRightPan + "deg > 45deg) was to high!");
                LOGGER.debug("Choose other coordinates or change Head/Eyes ratio!");
                return null;
            }
            if (result.neckPan > 70.0F) {
                // Each part is clamped, so the sum can be less than the wanted angle.
                result.eyeRightPan = Math.min(45.0F, result.eyeRightPan + (result.neckPan - 70.0F));
                result.neckPan = 70.0F;
            }
            if (result.eyeRightPan > 45.0F) {
                result.neckPan = Math.min(70.0F, result.neckPan + (result.eyeRightPan - 45.0F));
                result.eyeRightPan = 45.0F;
            }
        }

        // normalize (account for negative values)
        if (targetXCm < 0) {
            result.neckPan = (result.neckPan / 70.0F) * -1;
            result.eyeRightPan = (result.eyeRightPan / 45.0F) * -1;
        } else {
            result.neckPan = result.neckPan / 70.0F;
            result.eyeRightPan = result.eyeRightPan / 45.0F;
        }

        //calculate Angle for vertical movement:
        float verticalAngle = (targetZCm != 0) ? (float) Math.toDegrees(Math.acos((targetYCm) / Math.sqrt(targetYCm * targetYCm + (targetZCm) * (targetZCm)))) : 0;
        result.neckTilt = verticalAngle * ratioHead;
        result.eyeRightTilt = verticalAngle - result.neckTilt;

        // redistribute head/eye values if forceLook chosen
        if (forceLook) {
            // check if headangle out of constraints
            if (result.neckTilt > 20.0F) {
                result.eyeRightTilt = result.eyeRightTilt + (result.neckTilt - 20.0F);
                result.neckTilt = 20.0F;
            }
            // check if eyeangle out of constraints
            if (result.eyeRightTilt > 55.0F) {
                result.neckTilt = result.neckTilt + (result.eyeRightTilt - 55.0F);
                result.eyeRightTilt = 55.0F;
            }
        }
        // Check if within constraints
        if (result.neckTilt > 20.0F || result.eyeRightTilt > 55.0F) {
            if (!takeClosest) {
                LOGGER.debug("Horizontal Head-Angle(" + result.neckTilt + "deg > 20deg) or Eye-Angle " +
                        "(" + result.eyeRightTilt + "deg > 55deg) was to high!");
                LOGGER.debug("Choose other coordinates or change Head/Eyes ratio!");
                return null;
            }

            if (result.neckTilt > 20.0F) {
                result.eyeRightTilt = Math.min(55.0F, result.eyeRightTilt + (result.neckTilt - 20.0F));
                result.neckTilt = 20.0F;
            }
            if (result.eyeRightTilt > 55.0F) {
                result.neckTilt = Math.min(20.0F, result.neckTilt + (result.eyeRightTilt - 55.0F));
                result.eyeRightTilt = 55.0F;
            }
        }

        // normalize (account for negative values)
        if (targetZCm < 0) {
            result.neckTilt = (result.neckTilt / 20.0F) * -1;
            result.eyeRightTilt = (result.eyeRightTilt / 55.0F) * -1;
        } else {
            result.neckTilt = result.neckTilt / 20.0F;
            result.eyeRightTilt = result.eyeRightTilt / 55.0F;
        }

        // Both eyes share the right eye's values.
        result.eyeLeftPan = result.eyeRightPan;
        result.eyeLeftTilt = result.eyeRightTilt;

        return result;
    }
}
