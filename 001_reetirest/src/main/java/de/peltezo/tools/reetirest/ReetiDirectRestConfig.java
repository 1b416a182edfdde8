package de.peltezo.tools.reetirest;

import de.peltezo.tools.reetirest.common.Pose;

/**
 * What the robot's direct REST server answers on GET /config, as JSON.
 */
public class ReetiDirectRestConfig {

	/**
	 * Set only from the JSON answer; nothing in this class assigns it.
	 */
	private Pose defaultPose;

	public Pose getDefaultPose() {
		return defaultPose;
	}
}
