/*
 * Composes the whole app through MeterAppRoot and drives it with keys, mouse and touch, checking
 * which overlay is open through AppSettings, MeterUdpClient and MeterState. Keys go to whichever
 * node holds focus, so each test relies on focus being present after setContent, and the histogram
 * test checks that keys still work after a button took the focus. closeEverything resets the
 * overlays, the debug line and the style after every test, because all tests share those
 * singletons.
 */
package com.bravirix.meter

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeAll

@OptIn(ExperimentalTestApi::class)
class ShellTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun pointDataDirAtTemp() {
            TestHome.use()
        }
    }

    /**
     * Runs after each test, so a test that fails halfway still leaves nothing open for the next
     * one.
     */
    @AfterTest
    fun closeEverything() {
        helpOverlay(false)
        MeterUdpClient.setConnectionDialogVisible(false)
        AppSettings.setSettingsOpen(false)
        AppSettings.debugConn = false
        AppSettings.meterStyle = MeterStyle.CLASSIC
    }

    @Test
    fun `the app root composes the header, the meter display and the status dot`() = runComposeUiTest {
        // debugConn makes the debug line appear, while loudness and the dBFS scale provide the
        // other two texts.
        AppSettings.debugConn = true
        AppSettings.showLoudness = true
        AppSettings.meterStyle = MeterStyle.CLASSIC
        AppSettings.meterScale = MeterScale.DBFS
        setContent { MeterAppRoot() }
        // StatusDotView's debug line, beside the status dot
        onNodeWithText("Meter Tick", substring = true).assertExists()
        // HeaderView's loudness group and MeterView's scale
        onAllNodesWithText("EBU R128", substring = true).onFirst().assertExists()
        onAllNodesWithText("dBFS").onFirst().assertExists()
    }

    @Test
    fun `H, C and P open the help, connection and settings overlays, and Escape closes each`() = runComposeUiTest {
        setContent { MeterAppRoot() }
        // The key goes to the focused node, which must exist right after composing.
        onNode(isFocused()).performKeyInput { pressKey(Key.H) }
        // A line from the help text, taken as proof that the help overlay is showing.
        onNodeWithText("Open / close Preferences").assertExists()
        onNode(isFocused()).performKeyInput { pressKey(Key.Escape) }
        onNodeWithText("Open / close Preferences").assertDoesNotExist()

        onNode(isFocused()).performKeyInput { pressKey(Key.C) }
        onNodeWithText("Connection Settings").assertExists()
        onNode(isFocused()).performKeyInput { pressKey(Key.Escape) }
        onNodeWithText("Connection Settings").assertDoesNotExist()

        onNode(isFocused()).performKeyInput { pressKey(Key.P) }
        // Settings state is read from AppSettings, so the UI is allowed to settle first.
        waitForIdle()
        assertTrue(AppSettings.isSettingsOpen())
        onNode(isFocused()).performKeyInput { pressKey(Key.Escape) }
        waitForIdle()
        assertFalse(AppSettings.isSettingsOpen())
    }

    @Test
    fun `P, C and H close what they opened, and a P typed into a field stays there`() = runComposeUiTest {
        setContent { MeterAppRoot() }
        // Each entry pairs a key with the getter for what that key toggles.
        val shown = mapOf(Key.P to { AppSettings.isSettingsOpen() }, Key.C to { MeterUdpClient.isConnectionDialogVisible() },
            Key.H to { MeterState.isOverlayVisible() })
        for ((key, isShown) in shown) {
            onNode(isFocused()).performKeyInput { pressKey(key) }
            waitForIdle()
            assertTrue(isShown())
            // Pressing the same key again closes what it opened.
            onNode(isFocused()).performKeyInput { pressKey(key) }
            waitForIdle()
            assertFalse(isShown())
        }
        // Opens the connection dialog again, to reach a text field.
        onNode(isFocused()).performKeyInput { pressKey(Key.C) }
        // With the field focused, the P that follows is typed into it.
        onNode(hasSetTextAction()).requestFocus()
        onNode(isFocused()).performKeyInput { pressKey(Key.P) }
        waitForIdle()
        // The shortcut did not fire, and the dialog stays open.
        assertFalse(AppSettings.isSettingsOpen())
        assertTrue(MeterUdpClient.isConnectionDialogVisible())
    }

    @Test
    fun `keys still reach the shell after a histogram button took the focus and S changed the view`() = runComposeUiTest {
        AppSettings.meterStyle = MeterStyle.HISTO
        setContent { MeterAppRoot() }
        // The click moves the focus to that button.
        onNodeWithText("MOM", substring = true).performMouseInput { click() }
        // Sent through the root because the focus is elsewhere; S moves the style from HISTO to
        // SPECTRO.
        onRoot().performKeyInput { pressKey(Key.S) }
        waitForIdle()
        assertTrue(AppSettings.meterStyle == MeterStyle.SPECTRO)
        onRoot().performKeyInput { pressKey(Key.P) }
        waitForIdle()
        assertTrue(AppSettings.isSettingsOpen())
    }

    @Test
    fun `Escape closes help opened from the preferences' Help page`() = runComposeUiTest {
        setContent { MeterAppRoot() }
        onNode(isFocused()).performKeyInput { pressKey(Key.P) }
        // The page list's entry, not the panel, which also holds a "Help" when its page shows one.
        onNode(hasText("Help") and hasClickAction() and !hasText("Preferences")).performMouseInput { click() }
        // Help opens over the preferences.
        onNodeWithText("Open / close Preferences").assertExists()
        // Escape must reach the help even though it was opened from within the preferences.
        onNode(isFocused()).performKeyInput { pressKey(Key.Escape) }
        onNodeWithText("Open / close Preferences").assertDoesNotExist()
    }

    @Test
    fun `a click on the logo opens the preferences`() = runComposeUiTest {
        setContent { MeterAppRoot() }
        // 5 percent across and 10 percent down, in the top-left corner where the test expects the
        // logo.
        onRoot().performTouchInput { click(percentOffset(0.05f, 0.1f)) }
        waitForIdle()
        assertTrue(AppSettings.isSettingsOpen())
        // The logo opens the preferences only, not the help.
        assertFalse(MeterState.isOverlayVisible())
    }

    @Test
    fun `Escape closes help first, then the connection dialog, then settings`() = runComposeUiTest {
        setContent { MeterAppRoot() }
        waitForIdle()
        // All three are opened in code, not by keys, so all of them show at once.
        helpOverlay(true)
        MeterUdpClient.setConnectionDialogVisible(true)
        AppSettings.setSettingsOpen(true)
        waitForIdle()
        onNodeWithText("Open / close Preferences").assertExists()

        // Help closes first, while the dialog and the settings remain.
        onNode(isFocused()).performKeyInput { pressKey(Key.Escape) }
        onNodeWithText("Open / close Preferences").assertDoesNotExist()
        onNodeWithText("Connection Settings").assertExists()
        assertTrue(AppSettings.isSettingsOpen())

        // The dialog closes next, and the settings are still open.
        onNode(isFocused()).performKeyInput { pressKey(Key.Escape) }
        onNodeWithText("Connection Settings").assertDoesNotExist()
        assertTrue(AppSettings.isSettingsOpen())

        // The last Escape closes the settings.
        onNode(isFocused()).performKeyInput { pressKey(Key.Escape) }
        waitForIdle()
        assertFalse(AppSettings.isSettingsOpen())
    }
}
