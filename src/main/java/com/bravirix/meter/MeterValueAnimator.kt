package com.bravirix.meter

import androidx.compose.runtime.MutableFloatState
import kotlin.math.abs
import kotlin.math.min

/**
 * Updates the spring stiffness and the needle angle from the latest meter level.
 */
internal class MeterValueAnimator(
    private val meterState: ChannelInfo,
    private val stiffnessHolder: MutableFloatState,
    private val targetHolder: MutableFloatState,
) {
    /**
     * Order matters: the old gain is read for the delta before it is overwritten.
     */
    fun update() {
        val targetdB = meterState.fastAverageValue
        val deltadB = abs(targetdB - meterState.gainValue)
        meterState.setGain(targetdB)

        // Map the jump size to change spring stiffness
        // Small changes = 200, changes of 10 dB or more = 600
        val dynamicStiffness =
            VuScale
                .mapRange(
                    min(deltadB, 10.0),
                    0.0,
                    10.0,
                    200.0,
                    600.0,
                ).toFloat()
        // A 5 dB jump maps halfway, to 400; anything past 10 dB is capped at 600.
        stiffnessHolder.floatValue = dynamicStiffness

        // The calculated needle angle from decibel value
        val needleAngle: Double = VuScale.needleAngle(targetdB)
        // Caps the angle at 70 so the needle never passes the scale end.
        val targetNeedleAngle = min(needleAngle, 70.0).toFloat()

        targetHolder.floatValue = targetNeedleAngle
    }
}
