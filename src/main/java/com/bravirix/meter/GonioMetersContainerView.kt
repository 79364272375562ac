/*
 * Lays out the goniometer screen: a scope-mode toggle and stereo-pair picker above a 520 dp
 * goniometer, and beside it either two VU meters or a large pair gauge group. Settings come from
 * the AppSettings singleton and levels from MeterState.meters. The first channel tuple of the
 * selected stereo pair gives the left and right indices into that list, and a missing channel
 * falls back to the shared idle channel. The toggle writes scope mode and meter scale back to
 * settings, and the picker writes the pair and the UDP client's spectrum channel, so later
 * compositions draw from those values. A mode change or a pair change also clears
 * AudioSampleBuffer.
 */
package com.bravirix.meter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Gauge size and negative inset handed to drawLargePairGroup whenever the scope mode is not VU.
 */
private val gaugeSize = 110.dp
private val gaugeInset = (-10).dp
// One idle meter for every pair channel past the meter list, created only if one is ever needed.
private val idleChannel by lazy { ChannelInfo() }

@Composable
fun GonioMetersContainerView(
    modifier: Modifier = Modifier,
    helpScreens: MeterScaleAnchors? = null
) {
    val app = AppSettings.getInstance()
    val channels = MeterState.meters
    // meter scale in use before switching to VU mode, restored when leaving it
    val savedScale = remember { mutableStateOf<MeterScale?>(null) }

    // Captured once per composition. The toggle's highlighted label and the choice between the VU
    // group and the large pair group both use this value, while the toggle's callback compares
    // against the live app.scopeMode.
    val originalScopeMode = app.scopeMode
    val loudnessEnabled = app.isShowLoudness
    // Vertical room reserved under the meters: 50 dp leaves space for the loudness and phase
    // strip, 8 dp otherwise.
    val gap = if (loudnessEnabled) 50.dp else 8.dp
    app.layoutRevision
    val toggleOffset = (-10).dp

    // Only the first channel tuple of the pair is shown. A pair with no channels falls back to
    // indices 0 and 1, which are looked up in channels with getOrNull below.
    val (left, right) = app.stereoPair.channels.firstOrNull() ?: (0 to 1)
    val labels = ChannelLayout.Stereo.labels
    // Clamped so a pair whose enum position is past the end of the stereo label list reuses the
    // last label pair; for example, position 5 with four labels gives index 3.
    val pairIndex = StereoPair.entries.indexOf(app.stereoPair).coerceIn(0, labels.size - 1)
    val labelPair = labels.getOrElse(pairIndex) { "St${it * 2 + 1}" to "St${it * 2 + 2}" }

    Column(modifier = modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxHeight()) {
            Column(
                modifier = Modifier.fillMaxHeight(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.weight(1f))
                Row(
                    modifier = Modifier
                        .offset(y = toggleOffset)
                        .padding(bottom = 1.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ScopeModeToggle(
                        scopeMode = originalScopeMode,
                        onChange = { newMode ->
                            if (newMode != app.scopeMode) {
                                // Entering VU forces the VU meter scale and remembers the scale
                                // that was in use before.
                                if (newMode == ScopeMode.VU) {
                                    // Keeps a scale already saved rather than overwriting it with
                                    // the current one.
                                    if (savedScale.value == null) {
                                        savedScale.value = app.meterScale
                                    }
                                    if (app.meterScale != MeterScale.VU) {
                                        app.meterScale = MeterScale.VU
                                    }
                                } else {
                                    // With nothing saved, as when the view first opens already in
                                    // VU mode, leaving VU falls back to DBFS.
                                    val restored = savedScale.value ?: MeterScale.DBFS
                                    if (app.meterScale != restored) {
                                        app.meterScale = restored
                                    }
                                    // Cleared so the next entry into VU saves whatever scale is in
                                    // use at that time.
                                    savedScale.value = null
                                }
                                // Buffered samples are dropped before the new mode is stored in
                                // settings.
                                AudioSampleBuffer.instance.reset()
                                app.scopeMode = newMode
                            }
                        }
                    )

                    // Selecting a pair stores it, bumps layoutRevision and points the spectrum
                    // channel at the left index of the pair's first tuple, or 0 if the pair has no
                    // channels.
                    StereoPairPicker(
                        stereoPair = app.stereoPair,
                        onSelect = { selected ->
                            app.stereoPair = selected
                            app.layoutRevision += 1
                            MeterUdpClient.getInstance().spectrumChannel = selected.channels.firstOrNull()?.first ?: 0
                        }
                    )
                }
                drawGoniometer(
                    labelPair.first,
                    labelPair.second,
                    Modifier.size(520.dp).padding(top = 2.dp),
                    helpScreens
                )
                Spacer(Modifier.weight(1f))
            }

            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.Center
            ) {
                // Any mode other than VU, such as LED, gets the large pair group with the Phase
                // label.
                if (originalScopeMode == ScopeMode.VU) {
                    GonioVuGroup(
                        left = channels.getOrNull(left) ?: idleChannel,
                        right = channels.getOrNull(right) ?: idleChannel,
                        leftLabel = labelPair.first,
                        rightLabel = labelPair.second,
                        gap = gap,
                        showLoudness = app.isShowLoudness
                    )
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(30.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            drawLargePairGroup(
                                channels.getOrNull(left) ?: idleChannel,
                                channels.getOrNull(right) ?: idleChannel,
                                labelPair.first,
                                labelPair.second,
                                gaugeSize,
                                gaugeInset,
                                gap,
                                "Phase",
                                app.isShowLoudness
                            )
                        }
                    }
                }
            }
        }
    }

    // Runs once when the view enters composition, seeding the spectrum channel with the left index
    // computed in that first pass.
    LaunchedEffect(Unit) {
        MeterUdpClient.getInstance().spectrumChannel = left
    }

    // Restarts on every stereo pair change as well as on first composition. It clears the sample
    // buffer, then runs SelectFirstPairCoroutine in this effect's scope. A newer pair cancels a
    // run still in progress.
    LaunchedEffect(app.stereoPair) {
        AudioSampleBuffer.instance.reset()
        SelectFirstPairCoroutine(app)(this)
    }
}

/**
 * Tapping anywhere on the strip flips the mode: VU goes to LED and every other mode goes to VU.
 * Each ScopeMode entry is shown as a label, with the current one in white.
 */
@Composable
private fun ScopeModeToggle(scopeMode: ScopeMode, onChange: (ScopeMode) -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color.LightGray.copy(alpha = 0.15f))
            .clickable { onChange(if (scopeMode == ScopeMode.VU) ScopeMode.LED else ScopeMode.VU) }
            .padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ScopeMode.entries.forEach { mode ->
            Text(
                text = mode.label,
                modifier = Modifier.padding(horizontal = 8.dp),
                color = if (scopeMode == mode) Color.White else Color.LightGray,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal
            )
        }
    }
}

/**
 * Shows the current pair's name with a dropdown arrow. A tap opens a menu of every StereoPair
 * entry, and choosing one closes the menu before onSelect runs.
 */
@Composable
private fun StereoPairPicker(stereoPair: StereoPair, onSelect: (StereoPair) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = Modifier.padding(start = 10.dp)) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(Color.White.copy(alpha = 0.08f))
                .clickable { expanded = true }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = stereoPair.displayName, color = Color.White, fontSize = 16.sp)
            Icon(
                Icons.Filled.ArrowDropDown,
                contentDescription = null,
                tint = Color.White.copy(alpha = 0.7f)
            )
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            StereoPair.entries.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.displayName) },
                    onClick = {
                        expanded = false
                        onSelect(option)
                    }
                )
            }
        }
    }
}

/**
 * Stacks two VU meters above an optional phase meter, centred vertically by the weighted spacers
 * at top and bottom.
 */
@Composable
private fun GonioVuGroup(
    left: ChannelInfo,
    right: ChannelInfo,
    leftLabel: String,
    rightLabel: String,
    gap: Dp,
    showLoudness: Boolean
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(30.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.weight(1f))
        Spacer(Modifier.height(60.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // Equal weights split the row evenly between the two meters, ahead of a fixed 5 dp gap
            // at the end.
            VuMeter(left, leftLabel, Modifier.weight(0.8f))
            VuMeter(right, rightLabel, Modifier.weight(0.8f))
            Spacer(Modifier.width(5.dp))
        }
        // Both branches reserve the same gap + 35 dp column, for example 85 dp for a gap of 50 or
        // 43 dp for a gap of 8, so hiding the phase meter leaves only empty space and the layout
        // does not shift.
        if (showLoudness) {
            Column(modifier = Modifier.width(200.dp).height(gap + 35.dp)) {
                Box(modifier = Modifier.fillMaxWidth().height(gap).offset(y = (-7).dp)) {
                    // Only the left ChannelInfo is passed to the phase meter.
                    PhaseMeter(left, 200.dp, 18.dp, "Phase")
                }
            }
        } else {
            Column(modifier = Modifier.width(200.dp).height(gap + 35.dp)) {
                Box(modifier = Modifier.fillMaxWidth().height(gap).offset(y = (-7).dp))
            }
        }
        Spacer(Modifier.weight(1f))
    }
}
