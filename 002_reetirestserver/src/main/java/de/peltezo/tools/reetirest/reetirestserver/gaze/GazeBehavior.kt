/*
 * Converts milliseconds to seconds as a double, so 1500 becomes 1.5.
 */
package de.peltezo.tools.reetirest.reetirestserver.gaze

fun toSecs(msecs: Int) : Double
{
    return msecs / 1000.0
}
