/*
 * One parsed tracking sample: a 2D position, a size and its receive time.
 */
package de.peltezo.tools.reetirest.reetirestserver.gaze

import de.peltezo.tools.reetirest.common.Vector2
import java.time.LocalDateTime

data class Face(val position: Vector2,
                val size: Float,
                val timeStamp: LocalDateTime)
