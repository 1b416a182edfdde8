/*
 * Gaze context whose value sets BlinkPlanner's blink interval range.
 */
package de.peltezo.tools.reetirest.reetirestserver.gaze

enum class State {
    PRIMARY_GAZE,
    CONVERSATION,
    READING
}
