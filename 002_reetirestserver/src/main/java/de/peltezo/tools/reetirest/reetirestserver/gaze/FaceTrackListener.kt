/*
 * Callback per tracking packet; either the left or the right sample may be null.
 */
package de.peltezo.tools.reetirest.reetirestserver.gaze

interface FaceTrackListener {
    fun faceDataReceived(leftEye: Face?, rightEye: Face?)
}
