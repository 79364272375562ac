/*
 * Builds the app's root screen in Compose. A fixed 1180 by 820 dp design is scaled to fit the
 * window, and a dark cover fades out over it once. The screen holds the header, the meters, a
 * logo, a status dot and three overlay dialogs: help, connection and settings. The scale factor is
 * passed through a composition local, so dialog content can scale its density to match. Top-level
 * mutable states hold the open flags of the help and settings overlays, and the key and swipe
 * handlers reach them through extension functions on AppSettings and MeterState.
 */
package com.bravirix.meter

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min

// Scale factor of the design surface, read by dialogs to scale their density.
private val scaleState = staticCompositionLocalOf { 1f }

/**
 * Lays out content at the exact design size and scales it only at draw time with graphicsLayer, so
 * the container's measured size still decides the scale. The scaled result is centred through
 * contentAlignment and the layer's default centre transform origin.
 */
@Composable
private fun ScaledDesignSurface(
    designWidth: Dp,
    designHeight: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Starts at zero, so the first composition draws at scale 1; onSizeChanged then stores the
    // real size and triggers a recomposition with the fitted scale.
    var containerSize by remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    val designWidthPx = with(density) { designWidth.toPx() }
    val designHeightPx = with(density) { designHeight.toPx() }
    // Fit the fixed design size into the measured container, keeping the aspect ratio.
    val scale =
        if (containerSize.width > 0 && containerSize.height > 0) {
            // The smaller ratio wins so the whole design stays visible. At density 1, a 1770 by
            // 820 px window gives min(1770/1180, 820/820) = min(1.5, 1.0) = 1.0, which leaves bars
            // at the sides.
            min(containerSize.width / designWidthPx, containerSize.height / designHeightPx)
        } else {
            1f
        }

    CompositionLocalProvider(scaleState provides scale) {
        Box(
            modifier = modifier.onSizeChanged { containerSize = it },
            contentAlignment = Alignment.Center,
        ) {
            // Reads back the value provided just above, so it always equals scale here.
            val currentScale = scaleState.current
            // requiredSize ignores the parent's constraints, so the content always measures at the
            // design size even when the window is smaller.
            Box(
                modifier =
                    Modifier
                        .requiredSize(designWidth, designHeight)
                        .graphicsLayer {
                            scaleX = currentScale
                            scaleY = currentScale
                        },
            ) {
                content()
            }
        }
    }
}

/**
 * Multiplies the density by the surface's scale, so dp and sp sizes inside content match the
 * scaled design. With density 2 and scale 0.5, content renders at density 1. Outside a
 * ScaledDesignSurface the local defaults to 1, and the density stays unchanged.
 */
@Composable
fun ScaledDialogSurface(content: @Composable () -> Unit) {
    val scale = scaleState.current
    val density = LocalDensity.current

    CompositionLocalProvider(
        LocalDensity provides Density(density.density * scale, density.fontScale),
        content = content,
    )
}

@Composable
fun MeterAppRoot() {
    // True only for the first composition; the effect below clears it at once, so the cover is
    // shown once and then runs its exit animation.
    var showSplash by remember { mutableStateOf(true) }

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.DarkGray),
    ) {
        ScaledDesignSurface(1180.dp, 820.dp, Modifier.fillMaxSize()) {
            ContentView()
        }
        AnimatedVisibility(
            visible = showSplash,
            exit = fadeOut(animationSpec = tween(350)),
        ) {
            // Runs after the cover's first frame, so the cover starts opaque and then fades out
            // over 350 ms.
            LaunchedEffect(Unit) {
                showSplash = false
            }
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(Color.DarkGray),
            )
        }
    }
}

@Composable
private fun StatusDotView(modifier: Modifier = Modifier) {
    val counters = MeterCounters.INSTANCE

    // Any status type not listed falls into else and shows the same grey as Disconnected.
    val statusColor =
        when (MeterState.currentStatus()) {
            is Connected -> Color.Green
            is Connecting -> Color.Yellow
            is ErrorResult -> Color.Red
            is Disconnected -> Color.LightGray
            else -> Color.LightGray
        }

    // The loopback address is shown as a word; any other source address is shown as it is.
    val sourceLabel = if (AppSettings.udpSourceIp() == "127.0.0.1") "Localhost" else AppSettings.udpSourceIp()

    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 17.dp)
                    .height(30.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier =
                    Modifier
                        .padding(start = 12.dp)
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(statusColor),
            )
            Spacer(Modifier.weight(1f))
            if (AppSettings.showDebugInfo()) {
                Box(
                    modifier =
                        Modifier
                            .padding(end = 12.dp)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) {
                                // Clears the counters shown in the debug line. Because indication
                                // is null, the click shows no ripple.
                                counters.reset()
                            },
                ) {
                    val tick = MeterState.tick()
                    val jitter = String.format(" - UDP Jitter: %.1f ms", counters.udpJitterMs())
                    val updates = counters.udpUpdatesPerSecond()
                    // Integer division by half the sample window, kept at least 1 so that a window
                    // of 0 or 1 does not divide by zero. A refresh count of 300 with a window of
                    // 10 gives 300 / 5 = 60.
                    val refreshRate = counters.refreshCount() / max(1, MeterUdpClient.config().sampleWindow() / 2)
                    Text(
                        text =
                            "Meter Tick: $tick$jitter - UDP Updates:$updates/sec - Meter Refresh Rate:" +
                                "$refreshRate/sec - UDP IP Source:$sourceLabel",
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 10.sp,
                    )
                }
            }
        }
    }
}

/**
 * Composes the main screen as one focusable Box that routes keys, with the meters, footer and any
 * open overlays stacked inside it. Several overlays can be open at once; Escape closes them one at
 * a time.
 */
@Composable
internal fun ContentView() {
    val settings = AppSettings.instance()
    val client = MeterUdpClient.instance()
    // Sets the shared help flag to false on first composition and returns that same state object,
    // so this view, the header and the key handler all see one flag.
    val showHelp = remember { helpOverlay(false) }
    val connectionDialogVisible = client.isConnectionDialogVisible()
    val focusRequester = remember { FocusRequester() }
    val interactionSource = remember { MutableInteractionSource() }
    // Held state of the overlays' contents: help page, picker fields, settings page.
    val helpPage = remember { mutableStateOf(HelpTopic.KEYBOARD) }
    // The port text starts from the saved unicast port and keeps user edits across recompositions;
    // it is checked against 6000..65535 where the connection dialog is built.
    val clientPort = remember { mutableStateOf(settings.unicastPort.toString()) }
    val pickerExpanded = remember { mutableStateOf(false) }
    val portFocus = remember { FocusRequester() }
    val settingsPage = remember { mutableStateOf(settings.lastPrefsSection) }
    // Recomputed on each recomposition; the key filter below uses it to decide which keys pass
    // while an overlay is shown.
    val dialogOpen = showHelp.value || connectionDialogVisible || settings.isSettingsOpen()

    // Gives the Box the key focus on first composition so keys work without a click first.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
    // Take the key focus back whenever no dialog with text fields (connection, settings) is open,
    // also when the shown view changes; Help has none, so Escape and P/C/H reach the Box while it is shown.
    LaunchedEffect(showHelp.value, connectionDialogVisible, settings.isSettingsOpen(), MeterState.currentView()) {
        // While the connection or settings dialog is open, focus is left alone so their text
        // fields can keep it.
        if (!connectionDialogVisible && !settings.isSettingsOpen()) {
            focusRequester.requestFocus()
        }
    }

    // In the preview filter, && binds tighter than ||. With no dialog open, every key goes to
    // meterKeyHandler. With a dialog open, only P, C and H go to it, and only while fieldFocused
    // is false. For example, S over the help overlay does not match, so the event goes on to
    // onKeyEvent.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.DarkGray.copy(alpha = 0.4f))
                .focusRequester(focusRequester)
                .focusable(interactionSource = interactionSource)
                // P, C, H, S, Space and Escape's return from spectro, while no dialog is open; over a
                // dialog, P, C and H still toggle, unless a text field has the focus.
                .onPreviewKeyEvent { (!dialogOpen || !fieldFocused.value && it.key in listOf(Key.P, Key.C, Key.H)) && meterKeyHandler(settingsOpen, client, MeterState, connectionDialogVisible)(it) }
                .onKeyEvent { event ->
                    if (event.type == KeyEventType.KeyUp && event.key == Key.Escape) {
                        // Closes only the first open overlay in this order: help, then connection,
                        // then settings. A second Escape closes the next one.
                        when {
                            showHelp.value -> showHelp.value = false
                            connectionDialogVisible -> client.setConnectionDialogVisible(false)
                            settings.isSettingsOpen() -> settings.setSettingsOpen(false)
                        }
                        // Escape key-up is consumed even when no overlay was open.
                        true
                    } else {
                        false
                    }
                },
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The header gets the shared help state so it can open the help overlay.
            HeaderView(showHelp)
            MeterView(
                Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        detectTapGestures()
                    }
                    .pointerInput(Unit) { meterSwipes(client, MeterState) }
                    .pointerInput(Unit) {
                        // Because onDoubleTap is set, a single tap fires only after the double-tap
                        // timeout. A tap clears the peaks, a double tap opens the connection
                        // dialog and a long press opens settings.
                        detectTapGestures(
                            onTap = { performPrimaryAction() },
                            onDoubleTap = { client.setConnectionDialogVisible(true) },
                            onLongPress = { settings.setSettingsOpen(true) },
                        )
                    },
            )
        }

        // The larger 20 dp vertical padding is used only for the classic and spectro styles, and
        // only outside compact and embedded modes.
        val roomyFooter =
            !settings.isCompactMode() &&
                !settings.isEmbeddedMode() &&
                (settings.meterStyle() == MeterStyle.CLASSIC || settings.meterStyle() == MeterStyle.SPECTRO)
        Logo(
            settingsOpen,
            Modifier.padding(horizontal = 5.dp, vertical = if (roomyFooter) 20.dp else 10.dp),
        )
        StatusDotView()

        if (showHelp.value) {
            // The full-size clickable Box fills the panel behind the help content, so a click on
            // the panel that the content does not take closes help.
            DialogOverlay(onDismiss = { showHelp.value = false }) {
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .clickable { showHelp.value = false },
                )
                HelpWindowContent(helpPage)()
            }
        }
        if (connectionDialogVisible) {
            DialogOverlay(onDismiss = { client.setConnectionDialogVisible(false) }) {
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .clickable { client.setConnectionDialogVisible(false) },
                )
                // The port flag is recomputed on every recomposition. Text that is not a number
                // gives null, and null is not in the range, so "abc" and "5000" give false while
                // "8080" gives true.
                ServerPickerContent(
                    Modifier.padding(24.dp), client, { client.setConnectionDialogVisible(false) }, settings,
                    clientPort.value.toIntOrNull() in 6000..65535, null, portFocus, clientPort, pickerExpanded,
                ).content()
            }
        }
        if (settings.isSettingsOpen()) {
            DialogOverlay(onDismiss = { settings.setSettingsOpen(false) }) {
                // This filler Box is not clickable, so unlike help and connection, clicks inside
                // the settings panel never dismiss it; only the backdrop or Escape does.
                Box(modifier = Modifier.fillMaxSize())
                PreferencesContent(settingsOpen, settings, settingsPage)()
            }
        }
    }
}

/**
 * Dims the whole screen and calls onDismiss on a click outside the centred panel. The panel is 72%
 * wide and 85% high with rounded corners.
 */
@Composable
private fun DialogOverlay(
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.DarkGray.copy(alpha = 0.55f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // Swallows clicks so they do not reach the dismissing backdrop.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth(0.72f)
                    .fillMaxHeight(0.85f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.DarkGray)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {},
        ) {
            content()
        }
    }
}

/**
 * Stops every meter that MeterState lists.
 */
fun stopAll() {
    MeterState.meters().forEach { meter ->
        meter.stop()
    }
}

// The flags of the help and settings overlays, shared with the key handler. The help
// flag is AppSettings' helpVisibleState, so the preferences' Help page opens the same overlay.
internal val settingsOpen = mutableStateOf(false)

/** True while a text field of an overlay has the focus: the P, C and H typed there stay in the field. */
internal val fieldFocused = mutableStateOf(false)

/** The help overlay's flag, set to [open]; MeterEventHandler's H and Escape use the same one. */
internal fun helpOverlay(open: Boolean) = helpVisibleState.apply { value = open }

/**
 * The flag lives in the top-level settingsOpen state, not in AppSettings; the receiver only scopes
 * the call.
 */
fun AppSettings.isSettingsOpen(): Boolean = settingsOpen.value
fun AppSettings.setSettingsOpen(open: Boolean) {
    settingsOpen.value = open
}

/** Space or a tap on the meters: clears every channel's held peak. */
internal fun performPrimaryAction() {
    MeterState.meters().forEach { it.reset() }
}

// The view and overlay calls of the key and swipe handlers: the view is the meter style.
internal fun MeterState.isOverlayVisible(): Boolean = helpVisibleState.value
/**
 * Writes the same helpVisibleState as helpOverlay, so the key handler's overlay toggle and the
 * help dialog stay in step.
 */
internal fun MeterState.setOverlayVisible(visible: Boolean) {
    helpVisibleState.value = visible
}
/**
 * The current view is the meter style itself, so switching the view changes AppSettings.meterStyle
 * and with it the footer padding in ContentView.
 */
internal fun MeterState.currentView(): MeterStyle = AppSettings.meterStyle
internal fun MeterState.setCurrentView(view: MeterStyle) {
    AppSettings.meterStyle = view
}
/**
 * Null when no earlier view is stored; the setter accepts null to clear it.
 */
internal fun MeterState.previousView(): MeterStyle? = AppSettings.previousMeterStyle
internal fun MeterState.setPreviousView(view: MeterStyle?) {
    AppSettings.previousMeterStyle = view
}
/**
 * Histogram enabled maps to the EBU setting, and pinned maps to showDialLoudness.
 */
internal fun MeterState.isHistogramEnabled(): Boolean = AppSettings.isEbuEnabled()
internal fun MeterState.isHistogramPinned(): Boolean = AppSettings.showDialLoudness
