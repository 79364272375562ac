/*
 * Advances a damped spring each frame toward targetState, reading stiffnessState anew each frame,
 * and writes the result to positionState; animate never returns, so it runs until its coroutine is
 * cancelled.
 */
package com.bravirix.meter

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.withFrameNanos
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/**
 * Moves the position toward the target with a damped spring on every frame.
 */
internal class SpringAnimationLoop(
    private val positionState: MutableFloatState,
    private val targetState: MutableFloatState,
    private val stiffnessState: MutableFloatState,
) {
    suspend fun animate() {
        var position = positionState.floatValue
        var velocity = 0f
        var accumulator = 0f
        val fixedStep = 0.004f
        var lastFrameTime = withFrameNanos { it }
        while (true) {
            val frameTime = withFrameNanos { it }
            // Frame delta in seconds, capped at 1/15 s so a stalled frame adds at most about 16
            // steps.
            val rawDt = ((frameTime - lastFrameTime) / 1_000_000_000f).coerceIn(0f, 0.06666667f)
            lastFrameTime = frameTime
            val target = targetState.floatValue
            val stiffness = stiffnessState.floatValue
            // Damping is 1.2 times the critical value 2*sqrt(k), so the spring is overdamped and
            // settles without oscillating; k = 200 gives about 33.9.
            val damping = 2f * sqrt(stiffness) * 1.2f
            // Fixed-step integration with a residual accumulator; at most 24 steps run per frame.
            val steps = ((accumulator + rawDt) / fixedStep).toInt()
            // Keeps the unused remainder for the next frame: 0.017 s runs 4 steps and carries
            // 0.001 s.
            accumulator += rawDt - steps * fixedStep
            if (steps > 0) {
                val boundedSteps = min(steps, 24)
                for (i in 0 until boundedSteps) {
                    val springForce = -stiffness * (position - target)
                    val dampingForce = -damping * velocity
                    velocity += (springForce + dampingForce) * fixedStep
                    position += velocity * fixedStep
                }
                // Snap to rest once close enough to the target.
                if (abs(position - target) < 0.01f && abs(velocity) < 0.01f) {
                    position = target
                    velocity = 0f
                }
                // Written only when a step ran, so frames shorter than 4 ms leave the state
                // untouched.
                positionState.floatValue = position
            }
        }
    }
}
