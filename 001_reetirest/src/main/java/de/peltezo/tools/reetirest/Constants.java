/*
 * Port numbers and zeroconf settings shared across the program; DEFAULT_REST_PORT is the port that
 * the host-and-name Reeti constructor connects to.
 */
package de.peltezo.tools.reetirest;

public final class Constants {

	public static final int DEFAULT_REST_PORT = 31953;
	public static final int DEFAULT_DIRECT_REST_PORT = 31954;

	public static final int ZEROCONF_REST_SERVER_PORT = 31955;
	public static final String ZEROCONF_REST_REETI_ID = "_de-hcm-reeti-direct-rest._tcp.local.";
	public static final String ZEROCONF_REST_REETI_NAME = "Reeti";
	public static final int ZEROCONF_REST_REETI_PORT = 31956;

	public static final int FACETRACK_PORT = 31957;
}
