/*
 * Receives face-tracking datagrams on a fixed UDP port and passes the parsed left and right
 * samples to the listeners registered for the sender's IP address. The receive loop runs on a
 * daemon thread that starts when the object is first used, for example by the first addListener
 * call. Listeners are called on that thread.
 */
package de.peltezo.tools.reetirest.reetirestserver.gaze

import de.peltezo.tools.reetirest.Constants
import de.peltezo.tools.reetirest.common.Vector2
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.nio.charset.Charset
import java.time.LocalDateTime
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

object UserTracking {

    /**
     * Keyed by the sender's host address string.
     */
    private val listeners = ConcurrentHashMap<String, MutableSet<FaceTrackListener>>()

    init {

            // Gaze-Thread:
            thread( isDaemon = true ) {

            val socket = DatagramSocket(Constants.FACETRACK_PORT)

            while (true) {

                // Get data.
                val buffer = ByteArray(1024)
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)
                val msg = String(buffer, Charset.forName("ASCII")).trim()

                // Parse data.

                // "left: 0.12345 0.32145 1.12345\nright: 0.12345 0.32145 1.12345"

                val parts = msg.split('\n')
                var leftEye: Face? = null
                var rightEye: Face? = null

                for (part in parts) {

                    // "left: 0.12345 0.32145 1.12345"

                    val colonIdx = part.indexOf(':')

                    // Lines without a colon are skipped.
                    if (colonIdx < 0)
                        continue

                    val faceId = part.substring(0, colonIdx).trim()

                    // " 0.12345 0.32145 1.12345"

                    val elems = part.substring(colonIdx + 1).trim().split(" ")

                    // "0.12345 0.32145 1.12345"

                    if (elems.size == 3) {

                        // A value that does not parse drops only its own line, and a line needs
                        // exactly three space-separated tokens.
                        val x = elems[0].toFloatOrNull() ?: continue
                        val y = elems[1].toFloatOrNull() ?: continue
                        val size = elems[2].toFloatOrNull() ?: continue

                        val pos = Vector2()
                        pos.x = x
                        pos.y = y

                        val time = LocalDateTime.now()

                        val face = Face(pos, size, time)

                        // Any label other than left counts as the right eye, and a repeated label
                        // overwrites the earlier sample.
                        if (faceId == "left")
                            leftEye = face
                        else
                            rightEye = face
                    }
                }

                // Inform listeners.

                listeners[packet.address.hostAddress]?.let{ for (listener in it) listener.faceDataReceived(leftEye, rightEye) }
                }
            }
    }

    /**
     * The map and its sets are concurrent, since they are also read from the receive thread.
     */
    fun addListener(ip: String, obj: FaceTrackListener) {
        // putIfAbsent keeps an existing set, so registrations for one IP accumulate, and adding
        // the same listener twice has no effect.
        listeners.putIfAbsent(ip, ConcurrentHashMap.newKeySet())

        listeners[ip]!!.add(obj)
    }

    fun removeListener(ip: String, obj: FaceTrackListener) {
        // Unknown IPs are ignored, and a set that becomes empty stays in the map.
        if (listeners[ip] == null)
            return

        listeners[ip]!!.remove(obj)
    }
}
