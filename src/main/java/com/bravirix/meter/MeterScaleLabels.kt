/*
 * Compose code that overlays a text label showing the meter's scale unit on top of meter content,
 * placed relative to elements that the content tags. MeterPanel keeps one remembered
 * MeterScaleAnchors. It records the panel's own coordinates as the host through putHost and passes
 * the anchors to the content as receiver. Content elements call meterScaleAnchor so that putLabel
 * stores their coordinates by index. Each position or size callback raises the revision counter,
 * and the panel reads that counter before drawing. Labels appear only after the host and the
 * anchors have been positioned by a layout pass, and each label goes through measureLabel and then
 * placeLabel inside a layout modifier.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Registers this element's coordinates as label anchor [index] in [anchors].
 * Returns the modifier unchanged when [anchors] is null or [index] is negative.
 */
fun Modifier.meterScaleAnchor(index: Int, anchors: MeterScaleAnchors?): Modifier {
    // A null map or a negative index yields no registration, so callers can pass -1 to opt an
    // element out.
    if (anchors != null && index >= 0) {
        // onGloballyPositioned stores this element's coordinates under the index after each
        // layout, and onSizeChanged also raises the revision when only the size changes.
        return this
            .onGloballyPositioned { coordinates ->
                putLabel(anchors, index, coordinates)
            }
            .onSizeChanged { size ->
                bumpRevision(anchors, size)
            }
    }
    return this
}

/**
 * Hosts the meter [content] and overlays scale labels at the anchors that the
 * content registers through [meterScaleAnchor].
 */
@Composable
fun MeterPanel(
    modifier: Modifier = Modifier,
    content: @Composable MeterScaleAnchors.() -> Unit
) {
    // Settings read here choose the label set, the text style, the offsets and the vertical factor
    // below.
    val settings = AppSettings.getInstance()
    // remember keeps the same anchors object across recompositions, so coordinates registered by
    // the content survive. A fresh object per recomposition would start with an empty map and no
    // host.
    val anchors = remember { MeterScaleAnchors() }

    // The panel registers its own coordinates as the host so that anchor centres can be converted
    // into this Box's coordinate space.
    Box(
        modifier = modifier
            .onGloballyPositioned { coordinates ->
                putHost(anchors, coordinates)
            }
            .onSizeChanged { size ->
                bumpRevision(anchors, size)
            }
    ) {
        // Content is emitted before the labels, and Box stacks later children on top, so labels
        // are drawn over the meters.
        content(anchors)

        // When showScale is off, the whole overlay is skipped and no label Box is emitted.
        if (settings.showScale) {
            val revision = anchors.revision
            val host = anchors.hostCoordinates
            // Labels wait until the host has been positioned and is still attached to the layout,
            // because localPositionOf below works from the host coordinates.
            if (revision >= 0 && host != null && host.isAttached) {
                val hostHeight = host.size.height.toFloat()
                val meterStyle = settings.meterStyle
                val channelLayout = settings.getChannelLayout()
                val standard = settings.trackArrangement
                val alternateSurround = settings.isAlternateSurround()
                // The vertical factor for modern labels is 0.93 if any of the three scale flags is
                // set, else 0.9. The helpers at the end of the file return false, so it is 0.9.
                val gap = if (settings.isCompactScale() || settings.isExtendedScale() || settings.isZoomedScale()) 0.93f else 0.9f
                // surroundIndex is 3 when the surround format is F51 or F71, and 5 for any other
                // format.
                val surroundIndex = if (settings.getSurroundOptions().isShortOrder()) 3 else 5
                val surround7Index = if (settings.getSurroundOptions().isShortOrder()) 3 else 7

                // The first matching branch wins, so order matters. A style and layout pair with
                // no branch gives an empty list and no labels.
                val labelConfigs = when {
                    meterStyle == MeterStyle.CLASSIC && channelLayout == ChannelLayout.Mono ->
                        listOf(
                            MeterLabelConfig(
                                ids = listOf(2, 4),
                                xOffset = 63f
                            )
                        )

                    // Classic stereo uses the same anchor ids as mono but a smaller horizontal
                    // offset.
                    meterStyle == MeterStyle.CLASSIC && channelLayout == ChannelLayout.Stereo ->
                        listOf(
                            MeterLabelConfig(
                                ids = listOf(2, 4),
                                xOffset = 47f
                            )
                        )

                    // Surround places two labels, one 100 px left of anchor 0 and one 100 px right
                    // of the second anchor. The second anchor for the ITU and non-alternate case
                    // depends on the surround format.
                    meterStyle == MeterStyle.CLASSIC && channelLayout == ChannelLayout.Surround &&
                        standard == LoudnessStandard.ITU && !alternateSurround ->
                        listOf(
                            MeterLabelConfig(ids = listOf(0), xOffset = -100f),
                            MeterLabelConfig(ids = listOf(surroundIndex), xOffset = 100f)
                        )

                    // isAlternateSurround() returns false here, so the branches that require it to
                    // be true do not match.
                    meterStyle == MeterStyle.CLASSIC && channelLayout == ChannelLayout.Surround &&
                        standard == LoudnessStandard.ITU && alternateSurround ->
                        listOf(
                            MeterLabelConfig(ids = listOf(0), xOffset = -100f),
                            MeterLabelConfig(ids = listOf(7), xOffset = 100f)
                        )

                    meterStyle == MeterStyle.CLASSIC && channelLayout == ChannelLayout.Surround &&
                        standard == LoudnessStandard.SMPTE && !alternateSurround ->
                        listOf(
                            MeterLabelConfig(ids = listOf(0), xOffset = -100f),
                            MeterLabelConfig(ids = listOf(5), xOffset = 100f)
                        )

                    meterStyle == MeterStyle.CLASSIC && channelLayout == ChannelLayout.Surround &&
                        standard == LoudnessStandard.SMPTE && alternateSurround ->
                        listOf(
                            MeterLabelConfig(ids = listOf(0), xOffset = -100f),
                            MeterLabelConfig(ids = listOf(7), xOffset = 100f)
                        )

                    // For 7-channel ITU the right-hand anchor is index 3 for F51 or F71 formats
                    // and 7 otherwise.
                    meterStyle == MeterStyle.CLASSIC && channelLayout == ChannelLayout.Surround7 &&
                        standard == LoudnessStandard.ITU ->
                        listOf(
                            MeterLabelConfig(ids = listOf(0), xOffset = -100f),
                            MeterLabelConfig(ids = listOf(surround7Index), xOffset = 100f)
                        )

                    meterStyle == MeterStyle.CLASSIC && channelLayout == ChannelLayout.Surround7 &&
                        standard == LoudnessStandard.SMPTE ->
                        listOf(
                            MeterLabelConfig(ids = listOf(0), xOffset = -100f),
                            MeterLabelConfig(ids = listOf(7), xOffset = 100f)
                        )

                    // Both Atmos labels sit 58 px left of their anchors, ids 4 and 10.
                    meterStyle == MeterStyle.CLASSIC && channelLayout == ChannelLayout.Atmos ->
                        listOf(
                            MeterLabelConfig(ids = listOf(4), xOffset = -58f),
                            MeterLabelConfig(ids = listOf(10), xOffset = -58f)
                        )

                    // Offsets depend on the Atmos render mode. Any mode not listed gives 0, which
                    // centres the label on its anchor.
                    meterStyle == MeterStyle.CLASSIC && channelLayout == ChannelLayout.Atmos9 ->
                        listOf(
                            MeterLabelConfig(
                                ids = listOf(8),
                                xOffset = when (settings.atmosFormat) {
                                    AtmosRenderMode.F904 -> -50f
                                    AtmosRenderMode.F914 -> -50f
                                    AtmosRenderMode.F906 -> -50f
                                    AtmosRenderMode.F916 -> -47f
                                    else -> 0f
                                } + 0f
                            ),
                            MeterLabelConfig(
                                ids = listOf(10),
                                xOffset = when (settings.atmosFormat) {
                                    AtmosRenderMode.F904 -> -55f
                                    AtmosRenderMode.F914 -> -55f
                                    AtmosRenderMode.F906 -> -50f
                                    AtmosRenderMode.F916 -> -46f
                                    else -> 0f
                                } + 0f
                            )
                        )

                    // Every modern branch uses anchor 21 with no horizontal offset. The vertical
                    // position comes from host height times gap, for example 400 px × 0.9 = 360
                    // px.
                    meterStyle == MeterStyle.MODERN && channelLayout == ChannelLayout.Stereo ->
                        listOf(
                            MeterLabelConfig(
                                ids = listOf(21),
                                xOffset = 0f,
                                yPosition = { size -> scaleStereo(gap, size) }
                            )
                        )

                    meterStyle == MeterStyle.MODERN && channelLayout == ChannelLayout.Surround &&
                        standard == LoudnessStandard.ITU ->
                        listOf(
                            MeterLabelConfig(
                                ids = listOf(21),
                                xOffset = 0f,
                                yPosition = { size -> scaleSurroundItu(gap, size) }
                            )
                        )

                    meterStyle == MeterStyle.MODERN && channelLayout == ChannelLayout.Surround &&
                        standard == LoudnessStandard.SMPTE ->
                        listOf(
                            MeterLabelConfig(
                                ids = listOf(21),
                                xOffset = 0f,
                                yPosition = { size -> scaleSurroundSmpte(gap, size) }
                            )
                        )

                    meterStyle == MeterStyle.MODERN && channelLayout == ChannelLayout.Surround7 &&
                        standard == LoudnessStandard.ITU ->
                        listOf(
                            MeterLabelConfig(
                                ids = listOf(21),
                                xOffset = 0f,
                                yPosition = { size -> scaleSurround7Itu(gap, size) }
                            )
                        )

                    meterStyle == MeterStyle.MODERN && channelLayout == ChannelLayout.Surround7 &&
                        standard == LoudnessStandard.SMPTE ->
                        listOf(
                            MeterLabelConfig(
                                ids = listOf(21),
                                xOffset = 0f,
                                yPosition = { size -> scaleSurround7Smpte(gap, size) }
                            )
                        )

                    meterStyle == MeterStyle.MODERN && channelLayout == ChannelLayout.Atmos ->
                        listOf(
                            MeterLabelConfig(
                                ids = listOf(21),
                                xOffset = 0f,
                                yPosition = { size -> scaleAtmos(gap, size) }
                            )
                        )

                    meterStyle == MeterStyle.MODERN && channelLayout == ChannelLayout.Atmos9 ->
                        listOf(
                            MeterLabelConfig(
                                ids = listOf(21),
                                xOffset = 0f,
                                yPosition = { size -> scaleAtmos9(gap, size) }
                            )
                        )

                    meterStyle == MeterStyle.VU && channelLayout == ChannelLayout.Mix ->
                        listOf(
                            MeterLabelConfig(
                                ids = listOf(0),
                                xOffset = -120f
                            )
                        )

                    else -> emptyList()
                }
                // Each id found in the map produces one label Box, so a config with two ids can
                // emit two labels.
                for (config in labelConfigs) {
                    for (index in config.ids) {
                        // An index that no content element has registered is skipped silently.
                        val anchorCoordinates =
                            anchors.labels[index] ?: continue
                        // A detached anchor is removed from the map so that its stale coordinates
                        // are not used again.
                        if (!anchorCoordinates.isAttached) {
                            anchors.labels.remove(index)
                            continue
                        }
                        // A host with zero height would put every modern label at y = 0, so
                        // drawing waits for a real size.
                        if (hostHeight <= 0f) continue
                        // A zero-width or zero-height anchor has no meaningful centre yet.
                        if (anchorCoordinates.size.height <= 0 || anchorCoordinates.size.width <= 0) continue
                        // Centre of the anchor element in host coordinates
                        val anchor = host.localPositionOf(
                            anchorCoordinates,
                            Offset(anchorCoordinates.size.width / 2f, anchorCoordinates.size.height / 2f)
                        )
                        // y is in host pixels and comes from the config's function of host height.
                        val y = config.yPosition(hostHeight)
                        // Infinite, NaN or negative positions are dropped instead of being rounded
                        // into a placement.
                        if (y.isInfinite() || y.isNaN() || y < 0f) {
                            continue
                        }
                        // The layout modifier measures the text with the incoming constraints and
                        // places it at the anchor-derived point.
                        Box(
                            modifier = Modifier.layout { measurable, constraints ->
                                measureLabel(anchor, config, y, this, measurable, constraints)
                            }
                        ) {
                            // Only MODERN gets the large faint text, and CLASSIC and VU both use
                            // the small classic text.
                            if (settings.meterStyle == MeterStyle.MODERN) {
                                ModernScaleText(settings.getScaleLabel().getText())
                            } else {
                                ClassicScaleText(settings.getScaleLabel().getText())
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Large bold white text at 20 % opacity, meant as a faint background scale label for modern
 * meters.
 */
@Composable
private fun ModernScaleText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 38.sp,
    color: Color = Color.White.copy(alpha = 0.2f)
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold
    )
}


/**
 * A second element registering the same index overwrites the first, so the last one positioned
 * wins.
 */
private fun putLabel(
    anchors: MeterScaleAnchors,
    index: Int,
    coordinates: LayoutCoordinates,
) {
    anchors.labels[index] = coordinates
    // Raising the revision on every positioning callback gives the panel a changed value to read
    // after any anchor moves.
    anchors.revision = anchors.revision + 1

}

/**
 * Any size change of the host or an anchor raises the revision, even when its position stays the
 * same.
 */
private fun bumpRevision(
    anchors: MeterScaleAnchors,
    size: IntSize,
) {
    anchors.revision = anchors.revision + 1
}

/**
 * The label's vertical centre is the height scaled by gap. For example, 500 px × 0.9 = 450 px from
 * the top.
 */
private fun scaleStereo(
    gap: Float,
    c: Float,
) = c * gap

/**
 * Same formula as scaleStereo, kept as a separate function per layout.
 */
private fun scaleSurroundItu(
    gap: Float,
    c: Float,
) = c * gap

private fun scaleSurroundSmpte(
    gap: Float,
    c: Float,
) = c * gap

private fun scaleSurround7Itu(
    gap: Float,
    c: Float,
) = c * gap

private fun scaleSurround7Smpte(
    gap: Float,
    c: Float,
) = c * gap

private fun scaleAtmos(
    gap: Float,
    c: Float,
) = c * gap

private fun scaleAtmos9(
    gap: Float,
    c: Float,
) = c * gap

/**
 * Replaces the host coordinates on every positioning pass of the panel and raises the revision.
 */
private fun putHost(
    anchors: MeterScaleAnchors,
    coordinates: LayoutCoordinates,
) {
    anchors.hostCoordinates = coordinates
    anchors.revision = anchors.revision + 1
}

/**
 * Centres the label horizontally on anchor.x + xOffset and vertically on y. For example, anchor.x
 * 200, xOffset -100, width 60 gives x 70, and y 360 with height 20 gives 350.
 */
private fun placeLabel(
    placeable: Placeable,
    anchor: Offset,
    config: MeterLabelConfig,
    y: Float,
    scope: Placeable.PlacementScope,
) {
    with(scope) {
        // placeRelative mirrors the x position in right-to-left layouts.
        placeable.placeRelative(
            (anchor.x + config.xOffset - placeable.width / 2f).roundToInt(),
            (y - placeable.height / 2f).roundToInt()
        )
    }
}


/**
 * The Box takes exactly the text's measured size, so the label's offset is applied only in
 * placement, not in size.
 */
private fun measureLabel(
    anchor: Offset,
    config: MeterLabelConfig,
    y: Float,
    scope: MeasureScope,
    measurable: Measurable,
    constraints: Constraints,
): MeasureResult {
    // The incoming constraints are passed unchanged, so the text may be as large as its parent
    // allows.
    val placeable = measurable.measure(constraints)
    return scope.layout(placeable.width, placeable.height) {
        placeLabel(placeable, anchor, config, y, this)
    }
}

/**
 * Small white text at 60 % opacity, drawn next to the classic meters.
 */
@Composable
private fun ClassicScaleText(text: String) {
    Text(text = text, color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

// The unit shown by the labels, e.g. "dBFS".
private fun AppSettings.getScaleLabel(): MeterScale = meterSlabels

/**
 * The when has no else, so adding a MeterScale constant requires a text here before the code
 * compiles.
 */
private fun MeterScale.getText(): String = when (this) {
    MeterScale.DBFS -> "dBFS"
    MeterScale.DBU -> "dBu"
    MeterScale.VU -> "VU"
}

// The surround format; the short order is the one that ends with the LFE channel (5.1 and 7.1).
private fun AppSettings.getSurroundOptions(): MeterLayout = surroundFormat

/**
 * True only for F51 and F71, which selects index 3 in place of 5 or 7 above.
 */
private fun MeterLayout.isShortOrder(): Boolean = this == MeterLayout.F51 || this == MeterLayout.F71

// This program has no alternate surround layout and no compact, extended or zoomed scale.
private fun AppSettings.isAlternateSurround(): Boolean = false

/**
 * Together with the other two flags this keeps gap at 0.9.
 */
private fun AppSettings.isCompactScale(): Boolean = false

private fun AppSettings.isExtendedScale(): Boolean = false

private fun AppSettings.isZoomedScale(): Boolean = false
