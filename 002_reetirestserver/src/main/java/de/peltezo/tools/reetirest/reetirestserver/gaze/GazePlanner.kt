/*
 * Drives a robot's idle gaze. A daemon thread wakes every 200 ms, lets BlinkPlanner and Tracking
 * decide whether to blink or to follow the tracked eyes, joins their animations and sends the
 * result to the IReeti. Tracking samples arrive from UserTracking on its receive thread through
 * faceDataReceived, which stores them under eyeDataLock. Tracking.update reads and clears them
 * under the same lock. A frame counts only if it came after the last sent animation, so each move
 * is based on a view taken after the previous move.
 */
package de.peltezo.tools.reetirest.reetirestserver.gaze

import de.peltezo.tools.reetirest.animation.Animation
import de.peltezo.tools.reetirest.animation.Value
import de.peltezo.tools.reetirest.common.Pose
import de.peltezo.tools.reetirest.reetirestserver.reeti.IReeti
import java.time.LocalDateTime
import java.util.ArrayList
import java.util.Random
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread

class GazePlanner(val reeti: IReeti): FaceTrackListener
{

    // While false, incoming frames are dropped and the loop sends no animation, but blink timing
    // still advances.
    var enabled = false

    private var blink = BlinkPlanner()
    private var tracking = Tracking()

    private var leftEye: Face? = null
    private var rightEye: Face? = null
    // Milliseconds of the last stored frame and of the last sent animation, where -1 means none
    // yet; Tracking.update compares the two.
    private var lastTimeDataReceived = -1L
    private var lastTimeAnimated = -1L
    private var lastTrackedPose: Pose? = null

    // Guards leftEye, rightEye and lastTimeDataReceived between the receive thread and the planner
    // thread.
    val eyeDataLock: ReentrantLock = ReentrantLock()


    init
    {
        // Registers under the robot's IP, so only packets whose sender address matches it reach
        // this planner.
        UserTracking.addListener(reeti.ip, this)

        // Planner-Thread:
        thread( isDaemon = true ) {

            var last: Long = 0

            while (true) {

                val now = System.currentTimeMillis()
                // The first pass has no previous timestamp, so elapsed starts at 0.
                val delta: Long = if (last !=0L) now - last else 0

                val elapsed: Double = delta/1000.toDouble()

                blink.update(elapsed)
                tracking.update(elapsed)

                if (enabled) {
                    val anims = ArrayList<Animation>()
                    if (blink.blink)
                        anims.add(blink.blinkAnim)
                    if (tracking.track)
                        anims.add(tracking.trackAnim)

                    val anim = Animation.join(anims)

                    // Ausführung eine inkrementelle Animation
                    if (!anim.isEmpty) {
                        reeti.animation(anim, null, null, 1f, false)
                        // Records the pose and time after sending; lastTimeAnimated makes Tracking
                        // ignore frames received before this move.
                        lastTrackedPose = reeti.pose()
                        lastTimeAnimated = System.currentTimeMillis()
                    }
                }


                last = now

                // The fixed 200 ms period sets how often blinks are checked and tracking moves are
                // planned.
                Thread.sleep(200)
            }
         }
    }

    override fun faceDataReceived(leftEye: Face?, rightEye: Face?) {

        if (!enabled)
            return

        // Einziger Thread muss 0 Sekunden warten
        if (eyeDataLock.tryLock()) {
            // If the planner thread holds the lock, this frame is dropped rather than blocking the
            // receive thread.
            this.leftEye  = leftEye
            this.rightEye = rightEye
            lastTimeDataReceived = System.currentTimeMillis()
            eyeDataLock.unlock()
        }
    }

    // Builds a one-step animation that moves the eyes or the neck toward the latest tracked
    // position; track tells whether trackAnim has content this tick.
    inner class Tracking {

        var track = false
        var trackAnim = Animation()

        fun update(elapsed: Double) {
            try {
                eyeDataLock.lock()

                // Frames older than the last executed animation are ignored, since they describe
                // the view before the move. Without a new frame there is no move to make.
                val dataOccuredAfterLastAnim = lastTimeDataReceived > lastTimeAnimated

                // Null eyes also cover a frame that was already consumed, since a successful move
                // clears both.
                if (!dataOccuredAfterLastAnim || leftEye == null || rightEye == null || reeti.pose() == null) {
                    track = false
                    return
                }

                // trackAnim is reused every tick, so the old keyframes must go before new ones are
                // added.
                trackAnim.clear()

                // Dauer der Motorbewegung
                val speed = 250

                // Reagiere nur auf relative Änderungen, die über diesem Wert liegen
                val thresholdOnlyEyesDeg  = 2
                val thresholdWithHeadDeg  = 8


                // Pan

                // Auge folgt Objekt

                val leftEyeDegX  = leftEye!!.position.x
                val rightEyeDegX = rightEye!!.position.x


                // Pan reacts only if both x offsets exceed 2, and the neck takes over above 8,
                // judged from the left eye alone; for example x = 5 moves the eyes and x = 12
                // moves the neck.
                if (Math.abs(leftEyeDegX) > thresholdOnlyEyesDeg && Math.abs(rightEyeDegX) > thresholdOnlyEyesDeg) {

                    if (Math.abs(leftEyeDegX) > thresholdWithHeadDeg) {

                        // Neuen Nackwert, daher Abweichung von aktueller Position
                        val newNeckPan = calcMotorVal(150.0, leftEyeDegX.toDouble(), reeti.pose().neckPan.toDouble())

                        // Neck moves get twice the duration, 500 instead of 250, and the result is
                        // clamped to -1..1.
                        trackAnim.neckPan.keyframes.add(Value(speed*2, Math.max(Math.min(newNeckPan, 1.0), -1.0)))
                    } else {

                        // Neue Augenwerte, daher Abweichung von aktueller Position
                        val newLeftEyePan  = calcMotorVal(90.0, leftEyeDegX.toDouble(),  reeti.pose().eyeLeftPan.toDouble())
                        val newRightEyePan = calcMotorVal(90.0, rightEyeDegX.toDouble(), reeti.pose().eyeRightPan.toDouble())

                        // Augenbewegung
                        trackAnim.eyeLeftPan.keyframes.add(Value (speed, newLeftEyePan))
                        trackAnim.eyeRightPan.keyframes.add(Value(speed, newRightEyePan))
                    }
                }


                // Tilt

                // Strecke Nacken
                if (Math.abs(leftEye!!.position.y) > thresholdOnlyEyesDeg) {
                    // Tilt follows the same scheme as pan: both y offsets must exceed 2, and a
                    // left-eye offset above 8 moves the neck.
                    if (Math.abs(rightEye!!.position.y) > thresholdOnlyEyesDeg) {

                        if (Math.abs(leftEye!!.position.y) > thresholdWithHeadDeg) {

                            // Dreh Nackwert, daher Abweichung von aktueller Position
                            trackAnim.neckTilt.keyframes.add(Value(speed*2, calcMotorVal(60.0, leftEye!!.position.y.toDouble(), reeti.pose().neckTilt.toDouble())))
                        } else {

                            // Neuen Augenwert, daher Abweichung von aktueller Position
                            trackAnim.eyeLeftTilt.keyframes.add(Value(speed, calcMotorVal(90.0, leftEye!!.position.y.toDouble(), reeti.pose().eyeLeftTilt.toDouble())))
                            trackAnim.eyeRightTilt.keyframes.add(Value(speed, calcMotorVal(90.0, rightEye!!.position.y.toDouble(), reeti.pose().eyeRightTilt.toDouble())))
                        }
                    }
                }

                if (!trackAnim.isEmpty) {
                    track = true
                    // Clears the consumed frame so the same sample cannot drive a second move.
                    leftEye = null
                    rightEye = null
                } else
                    track = false
            } catch (e: InterruptedException) {
                
            } finally {
                eyeDataLock.unlock()
            }
        }

        /**
         * Maps the current motor value from -1..1 to degrees over half of degFree, subtracts the
         * offset, maps back and clamps to -1..1; with degFree 90, offset 10 and current 0.2 the
         * result is (9 - 10) / 45 ≈ -0.022.
         */
        private fun calcMotorVal(degFree: Double, deltaDeg: Double, currVal: Double): Double {
            var res: Double = (currVal * (degFree / 2)) - deltaDeg
            res /= (degFree/2)

            return Math.max(Math.min(res, 1.0), -1.0)
        }
    }

    // Decides at random intervals when to play a fixed close-and-open lid animation; the range of
    // those intervals depends on state.
    inner class BlinkPlanner {

        /**
         * Frequencies are read per minute and 60 divided by them gives seconds, so PRIMARY_GAZE
         * yields intervals between 60/21 ≈ 2.9 and 60/8 = 7.5 seconds.
         */
        var state = State.PRIMARY_GAZE
            set(value) {

                field = value

                var min_freq: Double
                var max_freq: Double

                if (field == State.READING)
                {
                    min_freq = 1.4
                    max_freq = 14.4
                }
                else if (field == State.CONVERSATION)
                {
                    min_freq = 10.5
                    max_freq = 32.5
                }
                else
                {
                    min_freq = 8.0
                    max_freq = 21.0
                }

                // The highest frequency gives the shortest interval, which is why min and max swap
                // here.
                min_secs = 60/max_freq
                max_secs = 60/min_freq
            }

        var blink = false
        val blinkAnim = Animation()

        private val rand = Random()
        private var min_secs: Double = 1.0
        private var max_secs: Double = 10.0
        private var lastBlinkTime: LocalDateTime = LocalDateTime.MIN
        /**
         * MIN makes the first update blink at once.
         */
        private var nextBlinkTime: LocalDateTime = LocalDateTime.MIN

        fun update(elapsed: Double) {


            val now = LocalDateTime.now()

            // Once the scheduled time has passed, this tick blinks and the next wait is drawn
            // uniformly between min_secs and max_secs.
            if (!nextBlinkTime.isAfter(now))
            {
                val timeUntilBlink: Double = min_secs + rand.nextDouble() * (max_secs - min_secs)
                nextBlinkTime = now.plusNanos( (timeUntilBlink*1000000000).toLong() )

                lastBlinkTime = now

                // blink stays true for this one tick only; the next update resets it unless
                // another blink is due.
                blink = true
            } else {

                blink = false
            }
        }

        init {

            val leftKfs  = blinkAnim.eyeLidLeft.keyframes
            val rightKfs = blinkAnim.eyeLidRight.keyframes


            // Each lid closes by 0.5 from its default value over 150 and reopens over 150.
            val downLeft  = Value(150, reeti.defPose.eyeLidLeft.toDouble()  - 0.5)
            val upLeft    = Value(150, reeti.defPose.eyeLidLeft.toDouble())
            val downRight = Value(150, reeti.defPose.eyeLidRight.toDouble() - 0.5)
            val upRight   = Value(150, reeti.defPose.eyeLidRight.toDouble())

            leftKfs.add(downLeft)
            leftKfs.add(upLeft)

            rightKfs.add(downRight)
            rightKfs.add(upRight)

            // The setter sets the blink interval for the initial state too.
            state = State.PRIMARY_GAZE
        }
    }
}
