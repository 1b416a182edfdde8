/*
 * Holds one value per robot motor plus two LED colours. A null field means unset, so
 * RestConnection.pose sends only the non-null ones.
 */
package de.peltezo.tools.reetirest.common;

/**
 * This Class just essentially contains data
 */
@SuppressWarnings("unused")
public class Pose {
    public Float neckPan, neckTilt, neckRoll;

    public Float earLeft, earRight;

    public Float eyeLeftTilt, eyeRightTilt, eyeLeftPan, eyeRightPan;

    public Float eyeLidLeft, eyeLidRight;

    public Float lipCornerRight, lipCornerLeft, lipBottom, lipTop;

    public Color ledLeft, ledRight;


}
