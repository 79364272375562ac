package com.bravirix.meter

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.jupiter.api.BeforeAll

@OptIn(ExperimentalTestApi::class)
class StudioNameTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun home() = TestHome.use()
    }

    private fun pressInDialog(typed: String, button: String) {
        val shown = mutableStateOf(true)
        runComposeUiTest {
            setContent { if (shown.value) StudioNameDialog(shown, AppSettings, mutableStateOf(typed))() }
            onNodeWithText(button).performClick()
        }
        assertFalse(shown.value)
    }

    @Test
    fun `Save stores the trimmed name and Remove clears it, both saved`() {
        pressInDialog("  Studio B ", "Save")
        assertEquals("Studio B", AppSettings.studioName)
        assertEquals("Studio B", TestHome.saved().getJSONObject("appSettings").getString("studioName"))

        pressInDialog("Studio B", "Remove")
        assertEquals("", AppSettings.studioName)
        assertEquals("", TestHome.saved().getJSONObject("appSettings").getString("studioName"))
    }
}
