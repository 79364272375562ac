/*
 * Edits the first channel name in the channel names editor, presses Save, then checks that the
 * label reached AppSettings, that it was written to the saved settings file, and that the close
 * callback ran. The editor works on a state-list copy of the labels. Because AppSettings is shared
 * with other tests, the label is set back to Left at the end.
 */
package com.bravirix.meter

import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeAll

@OptIn(ExperimentalTestApi::class)
class ChannelNamesTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun home() = TestHome.use()
    }

    @Test
    fun `Save in the channel names editor applies the edited names and saves them`() {
        AppSettings.channelLabels[0] = "Left"
        var closed = false
        runComposeUiTest {
            setContent {
                // A copy of the labels that the text fields edit.
                val editable = AppSettings.channelLabels.toMutableStateList()
                ChannelNamesEditorContent(AppSettings.channelNames, editable, { closed = true }, AppSettings).Content()
            }
            // The first node that accepts text is the field for label 0.
            onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("Main L")
            onNodeWithText("Save").performClick()
        }
        assertEquals("Main L", AppSettings.channelLabels[0])
        // Reads the file back, so the label was saved and not only kept in memory.
        assertEquals("Main L", TestHome.saved().getJSONObject("appSettings").getJSONArray("channelLabels").getString(0))
        assertTrue(closed)
        // Restores the shared label for later tests.
        AppSettings.channelLabels[0] = "Left"
    }
}
