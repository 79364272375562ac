/*
 * Draws the main meter area, the loudness header bar and the logo button, all driven by the shared
 * AppSettings object, the MeterState.meters list and readings pulled from MeterUdpClient on each
 * recomposition. MeterView chooses one meter layout from the pair of meter style and channel
 * layout. HeaderView turns the enabled loudness standards into coloured metric groups of at most
 * six cells, and GroupedMetricsRow and MetricCell lay them out with an optional on-target tick.
 * toggleHistogram and leaveHistogram switch into and out of the histogram style, keeping the style
 * to return to in the previous-style setting.
 */
package com.bravirix.meter

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirix.meter.resources.Res
import com.bravirix.meter.resources.logo_b_foreground
import org.jetbrains.compose.resources.painterResource

// Target loudness presets in LUFS; a target index one past the end selects the custom target.
private val targetPresets = listOf(-9.0, -14.0, -16.0, -18.0, -23.0, -24.0, -27.0)

// Background tints of the metric groups in the header.
private val ebuColor = Color(0xFF0A84FF)
/**
 * Besides tinting the ATSC group, this colour also backs the small label tag drawn above every
 * group in GroupedMetricsRow.
 */
private val atscColor = Color(0xFF30D158)
private val leqColor = Color(0xFFFF9F0A)

// Colour of the "on target" tick.
private val checkColor = Color(0xFFFFD60A)

/**
 * Picks one layout with a when over meter style and channel layout, so changing either setting
 * swaps the whole view on the next recomposition. Branches that ignore the layout (SPECTRO, HISTO)
 * match every layout, and any combination not listed falls through to a placeholder text.
 */
@Composable
fun MeterView(modifier: Modifier = Modifier) {
    val settings = AppSettings.getInstance()
    val meters = MeterState.meters
    // Remembered across recompositions, so only the very first launch of the effect below is
    // skipped.
    val isFirstRun = remember { mutableStateOf(true) }
    // The effect restarts whenever either enabled flag flips. Because leaveHistogram returns early
    // while either standard is on, the style only changes when a toggle leaves both EBU and ATSC
    // off.
    LaunchedEffect(settings.isEbuEnabled(), settings.isAtscEnabled()) {
        // Skip the initial composition; afterwards leave the histogram when loudness metering changes.
        if (isFirstRun.value) {
            isFirstRun.value = false
        } else {
            leaveHistogram()
        }
    }

    when {
        // Tested first and without a layout check, so SPECTRO wins for every channel layout.
        settings.getMeterStyle() == MeterStyle.SPECTRO -> {
            SpectrumGateView(modifier.fillMaxSize())
        }
        settings.getMeterStyle() == MeterStyle.CLASSIC && settings.getChannelLayout() == ChannelLayout.Mono -> {
            MeterPanel(modifier.fillMaxSize()) {
                ClassicMonoMeters(settings, meters)
            }
        }
        settings.getMeterStyle() == MeterStyle.CLASSIC && settings.getChannelLayout() == ChannelLayout.Stereo -> {
            MeterPanel(modifier.fillMaxSize()) {
                ClassicStereoMeters(meters, settings)
            }
        }
        settings.getMeterStyle() == MeterStyle.VU && settings.getChannelLayout() == ChannelLayout.Stereo -> {
            Column(
                modifier = modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Spacer(Modifier.weight(0.2f))
                    // Each entry of channelPairs is destructured into two meter indices, and
                    // channelNames at the same position supplies the left and right captions, so
                    // both lists must stay in step.
                    settings.getStereoPair().channelPairs.forEachIndexed { index, (leftIndex, rightIndex) ->
                        // Only draw the pair once both of its channels have meters.
                        if (meters.size > rightIndex) {
                            VuMeter(
                                meters[leftIndex],
                                settings.getStereoPair().channelNames[index].first,
                                Modifier.weight(1f).padding(horizontal = 8.dp)
                            )
                            VuMeter(
                                meters[rightIndex],
                                settings.getStereoPair().channelNames[index].second,
                                Modifier.weight(1f).padding(horizontal = 8.dp)
                            )
                        }
                    }
                    Spacer(Modifier.weight(0.2f))
                }
                val meterHeight = 50.dp
                if (settings.isPhaseMeterEnabled()) {
                    Spacer(Modifier.height(30.dp))
                    // The phase meter reads the first channel of the first pair, falling back to
                    // meter 0 when the pair list is empty; the spectrum channel set on selection
                    // below uses the same rule.
                    val phaseChannel = settings.getStereoPair().channelPairs.firstOrNull()?.first ?: 0
                    Column(Modifier.width(300.dp).height(75.dp)) {
                        Box(Modifier.fillMaxWidth().height(meterHeight).offset(y = (-7).dp)) {
                            PhaseMeter(meters[phaseChannel], 300.dp, 18.dp, "Phase")
                        }
                    }
                } else {
                    // Keeps the same vertical space as the phase meter would take.
                    Column(Modifier.width(200.dp).height(meterHeight + 35.dp)) {
                        Box(Modifier.fillMaxWidth().height(meterHeight).offset(y = (-7).dp))
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Selecting a pair stores it, raises the stereo pair version by one even if the
                // same pair is picked again, and points the spectrum at the new first channel.
                StereoPairPicker(settings.getStereoPair(), onSelect = { pair: StereoPair ->
                    settings.setStereoPair(pair)
                    settings.setStereoPairVersion(settings.getStereoPairVersion() + 1)
                    MeterUdpClient.setSpectrumChannel(pair.channelPairs.firstOrNull()?.first ?: 0)
                })
            }
        }
        // Indexes meters 0 to 5 directly, so this branch needs at least six meters in the list.
        settings.getMeterStyle() == MeterStyle.VU && settings.getChannelLayout() == ChannelLayout.Surround -> {
            Column(
                modifier = modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(35.dp, Alignment.CenterVertically)
            ) {
                // Drops the top gap from 120 dp to 20 dp when EBU is enabled.
                Spacer(Modifier.height(if (settings.isEbuEnabled()) 20.dp else 120.dp))
                Row(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Channels are placed by index in the order 0, 2, 1 on the top row and 4, 3, 5
                    // on the bottom; each label comes from the same index as its meter, so
                    // captions follow the channel, not the screen slot.
                    VuMeter(meters[0], settings.getChannelLabel(0), Modifier.weight(1f).padding(horizontal = 8.dp))
                    VuMeter(meters[2], settings.getChannelLabel(2), Modifier.weight(1f).padding(horizontal = 8.dp))
                    VuMeter(meters[1], settings.getChannelLabel(1), Modifier.weight(1f).padding(horizontal = 8.dp))
                }
                Row(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center
                ) {
                    VuMeter(meters[4], settings.getChannelLabel(4), Modifier.weight(1f).padding(horizontal = 8.dp))
                    VuMeter(meters[3], settings.getChannelLabel(3), Modifier.weight(1f).padding(horizontal = 8.dp))
                    VuMeter(meters[5], settings.getChannelLabel(5), Modifier.weight(1f).padding(horizontal = 8.dp))
                }
            }
        }
        // All four surround and Atmos layouts share one classic view.
        settings.getMeterStyle() == MeterStyle.CLASSIC && (settings.getChannelLayout() == ChannelLayout.Surround ||
            settings.getChannelLayout() == ChannelLayout.Surround7 ||
            settings.getChannelLayout() == ChannelLayout.Atmos ||
            settings.getChannelLayout() == ChannelLayout.Atmos9) -> {
            ClassicSurroundView(modifier.fillMaxSize())
        }
        settings.getMeterStyle() == MeterStyle.MODERN && settings.getChannelLayout() == ChannelLayout.Stereo -> {
            MeterPanel(modifier.fillMaxSize()) {
                ModernStereoMeters()
            }
        }
        settings.getMeterStyle() == MeterStyle.MODERN && settings.getChannelLayout() == ChannelLayout.Surround -> {
            MeterPanel(modifier.fillMaxSize()) {
                ModernSurroundMeters()
            }
        }
        settings.getMeterStyle() == MeterStyle.MODERN && settings.getChannelLayout() == ChannelLayout.Surround7 -> {
            MeterPanel(modifier.fillMaxSize()) {
                ModernSurround7Meters()
            }
        }
        settings.getMeterStyle() == MeterStyle.MODERN && settings.getChannelLayout() == ChannelLayout.Atmos -> {
            MeterPanel(modifier.fillMaxSize()) {
                ModernAtmosMeters()
            }
        }
        settings.getMeterStyle() == MeterStyle.MODERN && settings.getChannelLayout() == ChannelLayout.Atmos9 -> {
            MeterPanel(modifier.fillMaxSize()) {
                ModernAtmos9Meters()
            }
        }
        settings.getMeterStyle() == MeterStyle.VU && settings.getChannelLayout() == ChannelLayout.Mix -> {
            MeterPanel(modifier.fillMaxSize()) {
                VuMixMeters(meters, settings)
            }
        }
        // Reached for any layout once the style is HISTO, since no earlier branch matches that
        // style.
        settings.getMeterStyle() == MeterStyle.HISTO -> {
            HistogramView(modifier.fillMaxSize())
        }
        else -> {
            // Shown for combinations with no branch, such as VU with Surround7 or CLASSIC with
            // Mix.
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "${settings.getMeterStyle()} / ${settings.getChannelLayout()} layout not yet ported",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Shows the current pair as a tappable chip; the open state is local to this composable, so it
 * starts closed again if the picker leaves composition.
 */
@Composable
private fun StereoPairPicker(pair: StereoPair, onSelect: (StereoPair) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box(Modifier.padding(start = 10.dp)) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(Color.White.copy(alpha = 0.08f))
                .clickable { expanded = true }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(pair.label, color = Color.White, fontSize = 22.sp)
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null, tint = Color.White.copy(alpha = 0.7f))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Every StereoPair entry is offered, including the current one; choosing an item calls
            // onSelect before closing the menu.
            StereoPair.entries.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.label) },
                    onClick = {
                        onSelect(option)
                        expanded = false
                    }
                )
            }
        }
    }
}

@Composable
fun Logo(showSettings: MutableState<Boolean>, modifier: Modifier = Modifier) {
    val customLogo = CustomLogo.getLogo()
    // In the compact test below, && binds tighter than ||, so it reads as SPECTRO, or CLASSIC
    // together with an Atmos layout in F906 or an extended format, both only when EBU and timecode
    // are off. For example, CLASSIC with Stereo stays at 110 dp.
    val atmosCompact = (AppSettings.getChannelLayout() == ChannelLayout.Atmos ||
        AppSettings.getChannelLayout() == ChannelLayout.Atmos9) &&
        (AppSettings.getAtmosFormat() == AtmosRenderMode.F906 || AppSettings.getAtmosFormat().isExtended())
    // The logo shrinks when no loudness header or timecode needs the room.
    val compact = !AppSettings.isEbuEnabled() && !AppSettings.isTimecodeEnabled() &&
        (AppSettings.getMeterStyle() == MeterStyle.SPECTRO ||
            AppSettings.getMeterStyle() == MeterStyle.CLASSIC && atmosCompact)
    // A dedicated interaction source with no indication means a tap opens settings without any
    // ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .size(if (compact) 60.dp else 110.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(interactionSource = interactionSource, indication = null) { showSettings.value = true },
        contentAlignment = Alignment.Center
    ) {
        // A custom logo fills the clipped box; the built-in drawable is sized to the same 60 or
        // 110 dp.
        if (customLogo != null) {
            Image(customLogo, "Preferences", Modifier.fillMaxSize())
        } else {
            Image(
                painterResource(Res.drawable.logo_b_foreground),
                null,
                Modifier.size(if (compact) 60.dp else 110.dp)
            )
        }
    }
}

/**
 * Readings that are infinite, NaN or at or below -120 never count as on target. The target comes
 * from the preset list by index with a symmetric tolerance window.
 */
private fun isOnTarget(value: Double, settings: AppSettings): Boolean {
    if (!value.isInfinite() && !value.isNaN() && value > -120.0) {
        val tolerance = MeterUdpClient.getTargetTolerance()
        val index = MeterUdpClient.getTargetIndex()
        // An index equal to the list size (7) selects the custom target, and a custom value of
        // exactly 0.0 falls back to -24. Any other index outside 0..6 also yields -24 through
        // getOrElse. Example: index 1 gives -14; with a tolerance of 1.0, readings from -15.0 to
        // -13.0 inclusive match.
        val target = if (index == targetPresets.size) {
            val custom = settings.getCustomTarget()
            if (custom != 0.0) custom else -24.0
        } else {
            targetPresets.getOrElse(index) { -24.0 }
        }
        return value >= target - tolerance && value <= target + tolerance
    }
    return false
}

/**
 * Valid readings are padded to six characters with one decimal, e.g. -23.04 becomes " -23.0"; the
 * decimal separator follows the default locale used by String.format. The placeholder carries the
 * unit while real values do not.
 */
private fun formatLufs(value: Double): String {
    if (!value.isInfinite() && !value.isNaN() && value > -120.0) {
        return "%6.1f".format(value)
    }
    return "  --   LUFS"
}

/**
 * Uses a lower floor of -115 than the LUFS readings. Only weighting 2 appends its unit to a valid
 * reading; for other weightings the number is shown bare, and the unit appears only in the
 * placeholder.
 */
private fun formatLeq(value: Double, settings: AppSettings): String {
    val unit = if (settings.getLeqWeighting() == 2) " dB" else " dBFS"
    if (!value.isInfinite() && !value.isNaN() && value > -115.0) {
        if (unit == " dB") {
            return "%.1f".format(value) + unit
        }
        return "%.1f".format(value)
    }
    return "  --  $unit"
}

// Current reading that is checked against the loudness target, for metrics that have one.
private fun targetValueFor(id: String): Double? {
    // Only the two integrated readings can earn a tick; the value is read again from
    // MeterUdpClient rather than parsed from the formatted cell text.
    if (id == "integrated") {
        return MeterUdpClient.getIntegrated()
    }
    if (id == "dialInt") {
        return MeterUdpClient.getDialIntegrated()
    }
    return null
}

/**
 * Builds the group list in a fixed order, EBU, then ATSC, then Leq, sharing one budget of six
 * cells, so earlier groups take cells first. Example: all four EBU cells enabled leave two slots,
 * which go to dial momentary and dial integrated; dial percent and both Leq cells are then
 * dropped.
 */
@Composable
fun HeaderView(showSettings: MutableState<Boolean>, modifier: Modifier = Modifier) {
    val settings = AppSettings.getInstance()
    val groups = ArrayList<MetricGroup>()
    // At most six metric cells fit in the header.
    var remainingSlots = 6
    // Momentary, integrated and range are added without checking the budget; as the first three
    // candidates they can use at most three of the six cells.
    if (settings.isEbuEnabled()) {
        val metrics = ArrayList<MetricItem>()
        if (settings.isMomentaryEnabled()) {
            metrics.add(MetricItem("momentary", "Momentary", formatLufs(MeterUdpClient.getMomentary()), true))
            remainingSlots--
        }
        if (settings.isIntegratedEnabled()) {
            metrics.add(MetricItem("integrated", "Integrated", formatLufs(MeterUdpClient.getIntegrated()), true))
            remainingSlots--
        }
        if (settings.isRangeEnabled()) {
            val range = MeterUdpClient.getLoudnessRange()
            val text = if (!range.isInfinite() && !range.isNaN() && range > 0.0) {
                "%5.1f LU".format(range)
            } else {
                "  --  LU"
            }
            metrics.add(MetricItem("range", "LRA", text, true))
            remainingSlots--
        }
        // True peak is the first cell that checks the remaining budget.
        if (settings.isTruePeakEnabled() && remainingSlots > 0) {
            val truePeak = MeterUdpClient.getTruePeak()
            val text = if (!truePeak.isInfinite() && !truePeak.isNaN() && truePeak > -120.0) {
                "%6.1f dB".format(truePeak)
            } else {
                "  --   dB"
            }
            metrics.add(MetricItem("truep", "True Peak", text, true))
            remainingSlots--
        }
        if (metrics.isNotEmpty()) {
            groups.add(MetricGroup("K", "EBU R128", ebuColor.copy(alpha = 0.2f), metrics))
        }
    }
    // Each ATSC cell is added only while the shared budget still has room.
    if (settings.isAtscEnabled()) {
        val metrics = ArrayList<MetricItem>()
        if (settings.isDialMomentaryEnabled() && remainingSlots > 0) {
            metrics.add(MetricItem("dialMomentary", "Dial Momentary", formatLufs(MeterUdpClient.getDialMomentary()), false))
            remainingSlots--
        }
        if (settings.isDialIntegratedEnabled() && remainingSlots > 0) {
            metrics.add(MetricItem("dialInt", "Dial Intg", formatLufs(MeterUdpClient.getDialIntegrated()), true))
            remainingSlots--
        }
        if (settings.isDialPercentEnabled() && remainingSlots > 0) {
            val dialPercent = MeterUdpClient.getDialPercent()
            val text = if (!dialPercent.isInfinite() && !dialPercent.isNaN() && dialPercent > 0.0) {
                "%5.1f %%".format(dialPercent)
            } else {
                "  --  %"
            }
            metrics.add(MetricItem("dialPct", "Dial %", text, false))
            remainingSlots--
        }
        if (metrics.isNotEmpty()) {
            groups.add(MetricGroup("D", "ATSC A/85", atscColor.copy(alpha = 0.18f), metrics))
        }
    }
    if (settings.isLeqEnabled()) {
        val weightings = listOf("a", "c", "m")
        // Weighting 0, 1 and 2 map to a, c and m in the group label; any other value shows as a.
        val weighting = if (settings.getLeqWeighting() in 0 until weightings.size) {
            weightings[settings.getLeqWeighting()]
        } else {
            "a"
        }
        val metrics = ArrayList<MetricItem>()
        if (settings.isLeqMomentaryEnabled() && remainingSlots > 0) {
            metrics.add(MetricItem("leqM", "Leq Momentary", formatLeq(MeterUdpClient.getLeqMomentary(), settings), false))
            remainingSlots--
        }
        // The last candidate cell, so the budget is not reduced after it.
        if (settings.isLeqIntegratedEnabled() && remainingSlots > 0) {
            metrics.add(MetricItem("leqI", "Leq Integrated", formatLeq(MeterUdpClient.getLeqIntegrated(), settings), true))
        }
        if (metrics.isNotEmpty()) {
            groups.add(MetricGroup("Leq", "Leq($weighting)", leqColor.copy(alpha = 0.18f), metrics))
        }
    }

    // The bar appears when there is any group, a timecode, or a non-empty title; otherwise the
    // header column stays empty.
    val showBar = groups.isNotEmpty() || settings.isTimecodeEnabled() || settings.getTitle().isNotEmpty()
    Column(modifier.fillMaxWidth().padding(top = 2.dp)) {
        if (showBar) {
            // A fixed 110 dp start inset and a 1030 dp width cap keep the bar in the same position
            // whatever the window width.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 1030.dp)
                    .padding(start = 90.dp + 20.dp, end = 12.dp)
                    .padding(bottom = 1.dp)
                    .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(2.dp))
                    .padding(4.dp),
                verticalArrangement = Arrangement.spacedBy(1.dp)
            ) {
                Box(Modifier.fillMaxWidth()) {
                    val title = settings.getTitle().ifEmpty { null }
                    // Timecode takes priority; without it and without a title, the group labels
                    // are joined, e.g. EBU and ATSC groups give their two labels separated by "
                    // -   ". A title with no timecode leaves the subtitle empty.
                    val subtitle = if (settings.isTimecodeEnabled()) {
                        "TC:" + MeterUdpClient.getTimecode()
                    } else if (title == null && groups.isNotEmpty()) {
                        groups.joinToString("   -   ") { it.groupLabel }
                    } else {
                        null
                    }
                    if (title != null || subtitle != null) {
                        Row(
                            modifier = Modifier.align(Alignment.Center),
                            horizontalArrangement = Arrangement.spacedBy(150.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            if (title != null) {
                                Text(
                                    title,
                                    color = Color.White,
                                    fontSize = (settings.getFontSize() + 12.0).sp,
                                    fontWeight = FontWeight.W400
                                )
                            }
                            if (subtitle != null) {
                                Text(
                                    subtitle,
                                    color = Color.White,
                                    fontSize = (settings.getFontSize() + 10.0).sp,
                                    fontWeight = FontWeight.W400,
                                    fontFamily = if (settings.isTimecodeEnabled()) FontFamily.Monospace else null
                                )
                            }
                        }
                    }
                    // The histogram button is shown whenever the bar is, even with no groups;
                    // HistogramStyleIcon returns a composable that is invoked here.
                    IconButton(
                        onClick = { toggleHistogram(settings) },
                        modifier = Modifier.align(Alignment.CenterEnd).padding(end = 10.dp)
                    ) {
                        HistogramStyleIcon(settings)()
                    }
                }
                if (groups.isNotEmpty()) {
                    // The whole metrics row is one button, so tapping any cell requests a loudness
                    // reset.
                    TextButton(
                        onClick = { MeterUdpClient.requestLoudnessReset() },
                        shape = RectangleShape,
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        GroupedMetricsRow(groups, settings)
                    }
                }
            }
        }
    }
}

/**
 * Each group gets a width weight equal to its cell count, and each cell takes weight 1 inside its
 * group, so every cell ends up the same width; with four EBU cells and two ATSC cells the groups
 * split the row 4 to 2.
 */
@Composable
internal fun GroupedMetricsRow(groups: List<MetricGroup>, settings: AppSettings) {
    Row(Modifier.fillMaxWidth()) {
        for (group in groups) {
            // Each group is as wide as the number of cells it holds.
            Box(Modifier.weight(group.items.size.toFloat()).padding(top = 6.dp)) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 0.dp, vertical = 2.dp)
                        .background(group.color, RoundedCornerShape(6.dp))
                ) {
                    for (metric in group.items) {
                        MetricCell(metric, settings, Modifier.weight(1f))
                    }
                }
                // Offset 15 dp upwards so the label tag sits over the 6 dp top padding of the
                // group box, overlapping the group's upper edge.
                Text(
                    group.groupLabel,
                    Modifier
                        .align(Alignment.TopStart)
                        .offset(4.dp, (-15).dp)
                        .background(atscColor.copy(alpha = 0.1f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.W500
                )
            }
        }
    }
}

/**
 * Sizes are all relative to the font size setting: with a setting of 14, the label is 8 sp, the
 * value 24 sp and the tick 12 sp.
 */
@Composable
private fun MetricCell(metric: MetricItem, settings: AppSettings, modifier: Modifier = Modifier) {
    val targetValue = targetValueFor(metric.id)
    // A tick needs three things at once: a metric with a target value, target checking switched
    // on, and the reading inside the tolerance window.
    val onTarget = targetValue != null && settings.isTargetCheckEnabled() && isOnTarget(targetValue, settings)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(1.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            metric.label,
            color = Color.White.copy(alpha = 0.8f),
            fontSize = (settings.getFontSize() - 6.0).sp,
            fontWeight = FontWeight.W400,
            textAlign = TextAlign.Center
        )
        Box {
            Text(
                metric.value,
                color = Color.White.copy(alpha = 0.8f),
                fontSize = (settings.getFontSize() + 10.0).sp,
                fontWeight = FontWeight.W400,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                textAlign = TextAlign.Center
            )
            // The tick is pushed to the right past the value by the font size plus 6 dp, so it
            // moves outward as the text grows.
            if (onTarget) {
                Text(
                    "\u2713",
                    Modifier
                        .align(Alignment.CenterEnd)
                        .offset(x = (settings.getFontSize() + 6.0).dp),
                    color = checkColor,
                    fontSize = (settings.getFontSize() - 2.0).sp,
                    fontWeight = FontWeight.W500
                )
            }
        }
    }
}

/**
 * Shows either a fixed caption or the phase as degrees, above a bar drawn from the same raw
 * position.
 */
@Composable
internal fun MixPhaseSectionView(meter: ChannelInfo) {
    Column(
        modifier = Modifier.offset(y = (-14).dp).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Phase is stored as 0..255 and shown in 15 degree steps.
        val label = if (!AppSettings.showPhaseMeterText) {
            "L-R Phase"
        } else {
            "${Math.round(meter.position / 255.0 * 180.0 / 15.0) * 15L}\u00b0"
        }
        // Degrees map 0..255 onto 0..180 and round to the nearest 15; for example, position 128
        // gives 90.35, which is 6.02 steps, rounded to 6, so 90 degrees, while 255 gives 180.
        Text(label, color = Color.White, fontSize = 14.sp)
        PhaseBar(meter.position, Modifier.width(300.dp).height(10.dp))
    }
}

/**
 * Entering the histogram stores the current style so it can be restored; leaving restores that
 * style and clears it, or falls back to CLASSIC when none was stored. Unlike leaveHistogram, it
 * does not check whether a loudness standard is enabled.
 */
internal fun toggleHistogram(settings: AppSettings) {
    if (settings.getMeterStyle() == MeterStyle.HISTO) {
        val previous = settings.getPreviousMeterStyle()
        if (previous != null) {
            settings.setMeterStyle(previous)
            settings.setPreviousMeterStyle(null)
        } else {
            settings.setMeterStyle(MeterStyle.CLASSIC)
        }
    } else {
        settings.setPreviousMeterStyle(settings.getMeterStyle())
        settings.setMeterStyle(MeterStyle.HISTO)
    }
}

// Returns from the histogram to the previous meter style unless a loudness standard is active.
fun leaveHistogram() {
    // Does nothing unless the histogram is showing, and stays in it while EBU or ATSC is enabled.
    if (AppSettings.getMeterStyle() == MeterStyle.HISTO) {
        if (AppSettings.isEbuEnabled() || AppSettings.isAtscEnabled()) {
            return
        }
        val previous = AppSettings.getPreviousMeterStyle()
        // A stored previous style of HISTO is ignored, as is a missing one, so this call always
        // ends on a non-histogram style, CLASSIC by default.
        AppSettings.setMeterStyle(previous?.takeIf { it != MeterStyle.HISTO } ?: MeterStyle.CLASSIC)
        AppSettings.setPreviousMeterStyle(null)
    }
}
