/*
 * Drives the custom target fields with the minus and plus buttons and records each value passed to
 * the change callback: at -60 minus reports -60, from -14.5 plus reports -13.5, and at 0 plus
 * reports 0, so steps are 1 LU and both ends hold.
 */
package com.bravirix.meter

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class CustomTargetDialogTest {
    @Test
    fun `the custom target steps by 1 LU and stays within -60 to 0 LUFS`() = runComposeUiTest {
        var target by mutableStateOf(-60.0)
        val reported = mutableListOf<Double>()
        setContent {
            CustomTargetDialogFields("", {}, { reported += it; target = it }, target)
        }
        onNodeWithText("-").performClick()
        // The target is changed from outside between clicks; waitForIdle lets the fields recompose
        // with it before the next click.
        target = -14.5
        waitForIdle()
        onNodeWithText("+").performClick()
        target = 0.0
        waitForIdle()
        onNodeWithText("+").performClick()
        assertEquals(listOf(-60.0, -13.5, 0.0), reported)
    }
}
