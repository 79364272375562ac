/*
 * A suspend lambda that, when run, sets the given Boolean state to false if it is true; if it is
 * already false, it instead toggles histogram mode on AppSettings.
 */
package com.bravirix.meter

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ResetFlagLambda(private val state: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        if (isFlagSet(state = state)) setFlagValue(state = state, value = false)
        else toggleHistogramMode()
    }
}

private fun isFlagSet(state: MutableState<Boolean>): Boolean = state.value

private fun setFlagValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun toggleHistogramMode() = toggleHistogram(AppSettings)
