/*
 * Draws a surround-sound level and phase display on a Compose canvas for the 5.1, 7.1 and ATMOS
 * layouts. The composable builds per-format tables of speaker directions, phase-line end points
 * and phase links. On each meter tick it smooths every speaker's meter level into two remembered
 * lists that rise and fall at different rates. The canvas pass turns those levels into points
 * along each speaker's direction and wraps them, with the center, in convex hulls drawn as filled
 * or outlined zones. Lines for out-of-phase links and channel labels follow, and AppSettings flags
 * pick which layers appear.
 */
package com.bravirix.meter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Maps a speaker label to the index handed to getChannelLabel; the lookup goes by label only, so
 * the index does not follow the atmos mode, and labels absent here fall back to the raw label
 * text.
 */
private val channelIndexByName = mapOf(
    "L" to 0,
    "R" to 1,
    "C" to 2,
    "LFE" to 3,
    "LS" to 4,
    "RS" to 5,
    "LBS" to 6,
    "RBS" to 7,
    "LFH" to 10,
    "RFH" to 11,
    "LBH" to 14,
    "RBH" to 15
)

/**
 * Positions in the ATMOS speakers list (LFH, RFH, RBH, LBH), not meter indices; their order does
 * not matter because drawSpeakerPath re-sorts points through convexHull.
 */
private val heightChannelIndices = listOf(8, 9, 11, 10)

/**
 * Returns the unit vector of (x, y), e.g. (-0.6, 0.65) has length about 0.885 and becomes about
 * (-0.678, 0.735); a zero vector gives (0, 1), pointing straight up.
 */
fun directionColor(x: Float, y: Float): Offset {
    val len = sqrt(x * x + y * y)
    return if (len > 0f) Offset(x / len, y / len) else Offset(0f, 1f)
}

/**
 * Graham scan that returns hull vertices in angular order from the start point; only strict left
 * turns are kept, so collinear and duplicate points drop out and the result can hold fewer than
 * three points.
 */
fun convexHull(points: List<Offset>): List<Offset> {
    if (points.size < 3) return points
    // Smallest y, then smallest x, is the pivot; in screen coordinates that is the topmost point.
    val start = points.minWith(compareBy({ it.y }, { it.x }))
    // Removing every point equal to the pivot also discards duplicates of it.
    val sorted = points.filter { it != start }.sortedWith { a, b -> compareByAngle(start, a, b) }
    val hull = ArrayList<Offset>()
    hull.add(start)
    for (p in sorted) {
        val next = p
        while (hull.size >= 2) {
            val a = hull[hull.size - 2]
            val b = hull[hull.size - 1]
            // Cross product of (b - a) and (next - a): for a=(0,0), b=(1,0), next=(1,1) it is 1,
            // so b stays; zero or negative pops b.
            val turn = (b.x - a.x) * (next.y - a.y) - (b.y - a.y) * (next.x - a.x)
            if (turn > 0) break
            hull.removeAt(hull.lastIndex)
        }
        hull.add(next)
    }
    return hull
}

/**
 * Orders points by direction around start using the sign of the cross product, and by distance
 * from start when they are collinear, nearer first.
 */
private fun compareByAngle(start: Offset, a: Offset, b: Offset): Int {
    val cross = (a.x - start.x) * (b.y - start.y) - (a.y - start.y) * (b.x - start.x)
    // The 1e-10 tolerance is tiny next to pixel coordinates, so in practice only exact
    // collinearity takes the distance branch.
    if (abs(cross) > 1e-10f) {
        return if (cross > 0) -1 else 1
    }
    val da = (a.x - start.x) * (a.x - start.x) + (a.y - start.y) * (a.y - start.y)
    val db = (b.x - start.x) * (b.x - start.x) + (b.y - start.y) * (b.y - start.y)
    return da.compareTo(db)
}

/**
 * Maps a scale value into 0..1 between floor and ceiling, then bends it by curve. Example: floor
 * 0, ceiling 100, value 25, curve 0.5 gives 0.25^0.5 = 0.5.
 */
internal fun curveLevel2(floor: Double, ceiling: Double, curve: Double, value: Double): Double {
    if (value.isNaN()) return 0.0
    // When floor equals ceiling every value hits one of these two returns, so the division below
    // never sees a zero span.
    if (value <= floor) return 0.0
    if (value >= ceiling) return 1.0
    return ((value - floor) / (ceiling - floor)).pow(curve)
}

// Picks the smoothed level of a channel from one of the two level lists; missing entries read as 0.
private fun channelLevel(
    average: SnapshotStateList<Float>,
    peak: SnapshotStateList<Float>,
    index: Int,
    useAverage: Boolean
): Float {
    if (useAverage) {
        return if (index < average.size) average[index] else 0f
    }
    return if (index < peak.size) peak[index] else 0f
}

/** Surround level vector stage: level hulls per speaker group, phase lines and channel labels. */
@Composable
fun SurroundVectorViewGeneric(format: AudioFormat, modifier: Modifier = Modifier, help: MeterScaleAnchors? = null) {
    // Settings are read from the singleton at each composition and are not remembered.
    val settings = AppSettings.getInstance()
    val atmosMode = settings.atmosFormat

    val speakers = remember(format, atmosMode) {
        // With one height layer the back heights read meters 10 and 11, the same meters as the
        // front heights; otherwise they read 14 and 15.
        val backHeightIndex = if (atmosMode.heightLayers == 1) 10 else 14
        when (format) {
            AudioFormat.SURROUND5_1 -> listOf(
                SpeakerPos("L", -0.6f, 0.65f, 1.3f, 0),
                SpeakerPos("R", 0.6f, 0.65f, 1.3f, 1),
                SpeakerPos("C", 0f, 0.9f, 1.08f, 2),
                SpeakerPos("LFE", 0f, 0f, 0f, 3),
                SpeakerPos("LS", -3.7f, -5.25f, 1.22f, 4),
                SpeakerPos("RS", 3.7f, -5.25f, 1.22f, 5)
            )
            AudioFormat.SURROUND7_1, AudioFormat.ATMOS -> listOf(
                SpeakerPos("L", -0.6f, 0.65f, 1.3f, 0),
                SpeakerPos("R", 0.6f, 0.65f, 1.3f, 1),
                SpeakerPos("C", 0f, 0.9f, 1.08f, 2),
                SpeakerPos("LFE", 0f, 0f, 0f, 3),
                SpeakerPos("LS", -0.9f, -0.1f, 1f, 4),
                SpeakerPos("RS", 0.9f, -0.1f, 1f, 5),
                SpeakerPos("LBS", -3.5f, -4.8f, 1.22f, 6),
                SpeakerPos("RBS", 3.5f, -4.8f, 1.22f, 7),
                *(if (format == AudioFormat.ATMOS) arrayOf(
                    SpeakerPos("LFH", -0.7f, 0.72f, 0.75f, 10),
                    SpeakerPos("RFH", 0.7f, 0.72f, 0.75f, 11),
                    SpeakerPos("LBH", -0.7f, -0.72f, 0.75f, backHeightIndex),
                    SpeakerPos("RBH", 0.7f, -0.72f, 0.75f, backHeightIndex + 1)
                ) else emptyArray())
            )
        }
    }

    // Phase-line end points with their own directions and reach, separate from the level speakers;
    // the phase links index into this list, so for ATMOS entries 8 to 11 are the height pairs.
    val positions = remember(format) {
        when (format) {
            AudioFormat.SURROUND5_1 -> listOf(
                SpeakerPosPhase("L", -0.7f, 0.7f, 1.65f),
                SpeakerPosPhase("R", 0.7f, 0.7f, 1.65f),
                SpeakerPosPhase("C", 0f, 0.9f, 1.166f),
                SpeakerPosPhase("LFE", 0f, 0f, 0f),
                SpeakerPosPhase("LS", -0.7f, -0.7f, 1.65f),
                SpeakerPosPhase("RS", 0.7f, -0.7f, 1.65f)
            )
            AudioFormat.SURROUND7_1, AudioFormat.ATMOS -> listOf(
                SpeakerPosPhase("L", -0.7f, 0.69f, 1.66f),
                SpeakerPosPhase("R", 0.7f, 0.69f, 1.66f),
                SpeakerPosPhase("C", 0f, 0.9f, 1.1f),
                SpeakerPosPhase("LFE", 0f, 0f, 0f),
                SpeakerPosPhase("LS", -0.9f, -0.1f, 1.185f),
                SpeakerPosPhase("RS", 0.9f, -0.1f, 1.185f),
                SpeakerPosPhase("LBS", -0.28f, -0.3f, 1.61f),
                SpeakerPosPhase("RBS", 0.28f, -0.3f, 1.61f)
            ) + if (format == AudioFormat.ATMOS) listOf(
                SpeakerPosPhase("LFH", -0.7f, 0.8f, 1f),
                SpeakerPosPhase("RFH", 0.7f, 0.8f, 1f),
                SpeakerPosPhase("LBH", -0.7f, -0.8f, 1f),
                SpeakerPosPhase("RBH", 0.7f, -0.8f, 1f)
            ) else emptyList()
        }
    }

    // Outline edge pairs; remembered but not used for drawing.
    remember(format) {
        when (format) {
            AudioFormat.SURROUND5_1 -> listOf(0 to 1, 0 to 4, 1 to 5, 5 to 4)
            AudioFormat.SURROUND7_1, AudioFormat.ATMOS -> listOf(0 to 1, 0 to 4, 1 to 5, 5 to 7, 7 to 6, 6 to 4)
        }
    }

    // Each link joins two positions entries and carries the meter index whose reading decides its
    // line, plus a kind that sets its colour and alpha.
    val links = remember(format) {
        when (format) {
            AudioFormat.SURROUND5_1 -> listOf(
                PhaseLink(0, 1, 0, PhaseKind.NORMAL),
                PhaseLink(0, 2, 1, PhaseKind.NORMAL),
                PhaseLink(2, 1, 2, PhaseKind.NORMAL),
                PhaseLink(0, 4, 5, PhaseKind.NORMAL),
                PhaseLink(1, 5, 3, PhaseKind.NORMAL),
                PhaseLink(4, 5, 4, PhaseKind.SURROUND_CROSS)
            )
            AudioFormat.SURROUND7_1 -> listOf(
                PhaseLink(0, 1, 0, PhaseKind.NORMAL),
                PhaseLink(0, 2, 15, PhaseKind.NORMAL),
                PhaseLink(2, 1, 2, PhaseKind.NORMAL),
                PhaseLink(0, 4, 7, PhaseKind.NORMAL),
                PhaseLink(1, 5, 1, PhaseKind.NORMAL),
                PhaseLink(4, 5, 4, PhaseKind.SURROUND_CROSS),
                PhaseLink(4, 6, 5, PhaseKind.NORMAL),
                PhaseLink(5, 7, 3, PhaseKind.NORMAL),
                PhaseLink(6, 7, 6, PhaseKind.NORMAL)
            )
            AudioFormat.ATMOS -> listOf(
                PhaseLink(0, 1, 0, PhaseKind.NORMAL),
                PhaseLink(0, 2, 1, PhaseKind.NORMAL),
                PhaseLink(2, 1, 2, PhaseKind.NORMAL),
                PhaseLink(4, 0, 11, PhaseKind.NORMAL),
                PhaseLink(1, 5, 3, PhaseKind.NORMAL),
                PhaseLink(4, 5, 4, PhaseKind.SURROUND_CROSS),
                PhaseLink(4, 6, 7, PhaseKind.NORMAL),
                PhaseLink(5, 7, 5, PhaseKind.NORMAL),
                PhaseLink(6, 7, 6, PhaseKind.NORMAL),
                PhaseLink(8, 9, 10, PhaseKind.HEIGHT),
                PhaseLink(10, 11, 14, PhaseKind.HEIGHT)
            )
        }
    }

    // Speaker indices of the ear-level bed for the main hull; LFE (index 3) and the heights are
    // left out, and hull sorting makes their order irrelevant.
    val activeOrder = remember(format) {
        when (format) {
            AudioFormat.SURROUND5_1 -> listOf(0, 2, 1, 5, 4)
            AudioFormat.SURROUND7_1, AudioFormat.ATMOS -> listOf(0, 2, 1, 5, 7, 6, 4)
        }
    }

    // With one height layer only the front heights count as the alternate group, so LBH and RBH
    // join the bed entries.
    val altBedLabels = remember(atmosMode) {
        if (atmosMode.heightLayers == 1) setOf("LFH", "RFH")
        else setOf("LFH", "RFH", "LBH", "RBH")
    }
    // Example, ATMOS with one layer: bed entries are 0, 1, 2, 4, 5, 6, 7, 10, 11 and alternate
    // entries are 8 and 9.
    val bedEntriesIdx = remember(speakers, altBedLabels) {
        speakers.indices.filter { speakers[it].label != "LFE" && speakers[it].label !in altBedLabels }
    }
    val altEntriesIdx = remember(speakers, altBedLabels) {
        speakers.indices.filter { speakers[it].label in altBedLabels }
    }

    // Sixteen zeroed slots per list, indexed by speaker position rather than meter index; both
    // reset when the format changes.
    val visual = remember(format) { mutableStateListOf(*FloatArray(16).toTypedArray()) }
    val visualAlt = remember(format) { mutableStateListOf(*FloatArray(16).toTypedArray()) }
    // Floor and ceiling are the meter-scale positions of -20 and +20, and curve 0.5 applies a
    // square root to the normalised level.
    val floor = settings.meterSlabels.toScale(-20.0)
    val ceiling = settings.meterSlabels.toScale(20.0)
    val curve = 0.5
    // One-pole smoothing with separate attack and release: a peak of 0.2 heading for 1.0 becomes
    // 0.2 + 0.8 × 0.6 = 0.68, then falling to 0 gives 0.68 - 0.68 × 0.12 ≈ 0.598.
    val peakAttack = 0.6f
    val peakRelease = 0.12f
    val avgAttack = 0.9f
    val avgRelease = 0.3f

    val timeUs = MeterState.meterTick
    // Keyed on the tick value, the effect reruns on each new tick, so every tick applies exactly
    // one smoothing step.
    LaunchedEffect(timeUs, format) {
        // Meters are picked by each speaker's chIndex, so stats lines up with speaker positions,
        // including LFE.
        val stats = speakers.map { MeterState.meters[it.chIndex] }
        for (index in speakers.indices) {
            if (index >= stats.size || index >= visual.size) continue
            val target = curveLevel2(floor, ceiling, curve, stats[index].levelDb).toFloat()
            val peak = visual[index]
            // The first list reacts faster (0.6 up, 0.12 down) than the second (0.9 up, 0.3 down),
            // so the two trace different envelopes of the same target.
            visual[index] = peak + (target - peak) * if (target > peak) peakAttack else peakRelease
            val avg = visualAlt[index]
            visualAlt[index] = avg + (target - avg) * if (target > avg) avgAttack else avgRelease
        }
    }

    val textMeasurer = rememberTextMeasurer()
    val canvasModifier = modifier.fillMaxSize().background(Color.DarkGray).meterScaleAnchor(21, help)
    Canvas(modifier = canvasModifier) {
        drawSurroundScene(
            speakers, format, positions, links, activeOrder, altBedLabels,
            bedEntriesIdx, altEntriesIdx, floor, ceiling, curve, visual, visualAlt, atmosMode, textMeasurer
        )
    }
}

/**
 * Returns the screen point of a phase-line end: its unit direction scaled by radius and overshoot,
 * with y negated because screen y grows downward.
 */
private fun speakerPoint(
    positions: List<SpeakerPosPhase>,
    center: Offset,
    radius: Float,
    index: Int
): Offset? {
    if (index >= positions.size) return null
    val p = positions[index]
    // LFE has no direction, so links touching it are skipped by the caller's continue.
    if (p.label == "LFE") return null
    val dir = directionColor(p.x, p.y)
    return Offset(center.x + dir.x * radius * p.overshoot, center.y - dir.y * radius * p.overshoot)
}

private fun drawSpeakerPath(
    scope: DrawScope,
    center: Offset,
    indexPoint: List<Offset?>,
    activeIndices: List<Int>,
    anchorColor: Color,
    fillIntensity: Float,
    drawShape: Boolean,
    drawLine: Boolean
) {
    // Indices past the list and null entries (silent, LFE or unmetered speakers) are dropped
    // before drawing.
    val pts = activeIndices.mapNotNull { indexPoint.getOrNull(it) }
    if (pts.isEmpty()) return
    // A single live speaker cannot form an area, so it is drawn as a round-capped spoke from the
    // center.
    if (pts.size == 1) {
        scope.drawLine(
            color = anchorColor.copy(alpha = anchorColor.alpha * fillIntensity),
            start = center,
            end = pts[0],
            strokeWidth = 3f,
            cap = StrokeCap.Round
        )
        return
    }
    // The center is always included, so the zone stays anchored at the middle even when only one
    // side has level.
    val hull = convexHull(listOf(center) + pts)
    // Two points collinear with the center leave a hull of fewer than three vertices, and nothing
    // is drawn.
    if (hull.size < 3) return
    val path = Path()
    path.moveTo(hull[0].x, hull[0].y)
    for (i in 1 until hull.size) {
        path.lineTo(hull[i].x, hull[i].y)
    }
    path.close()
    // The fill appears only when drawShape is set; the outline is drawn in both cases with the
    // same scaled alpha.
    if (drawShape) {
        scope.drawPath(path, anchorColor.copy(alpha = anchorColor.alpha * fillIntensity), style = Fill)
    }
    scope.drawPath(
        path,
        anchorColor.copy(alpha = anchorColor.alpha * fillIntensity),
        style = Stroke(width = 1.2f)
    )
}

/**
 * Draws the reference circles, level hulls, phase lines and labels in that order, so later layers
 * paint over earlier ones.
 */
private fun DrawScope.drawSurroundScene(
    speakers: List<SpeakerPos>,
    format: AudioFormat,
    positions: List<SpeakerPosPhase>,
    links: List<PhaseLink>,
    activeOrder: List<Int>,
    altBedLabels: Set<String>,
    bedEntriesIdx: List<Int>,
    altEntriesIdx: List<Int>,
    floor: Double,
    ceiling: Double,
    curve: Double,
    leftPeak: SnapshotStateList<Float>,
    leftAvg: SnapshotStateList<Float>,
    atmosMode: AtmosRenderMode,
    textMeasurer: TextMeasurer
) {
    val center = Offset(size.width / 2f, size.height / 2f)
    // The outer circle spans 42% of the shorter side, which leaves room for labels placed beyond
    // it.
    val radius = min(size.width, size.height) * 0.42f

    drawCircle(
        color = Color.LightGray.copy(alpha = 0.25f),
        radius = radius,
        center = center,
        style = Stroke(width = 1f)
    )
    // The three rings sit where -30, -10 and +10 fall after curveLevel2; a value at or below the
    // floor maps to a ring of zero radius.
    for (db in listOf(-30.0, -10.0, 10.0)) {
        val level = curveLevel2(floor, ceiling, curve, db).toFloat()
        drawCircle(
            color = Color.LightGray.copy(alpha = 0.4f),
            radius = radius * level,
            center = center,
            style = Stroke(width = 0.5f)
        )
    }

    val inst = AppSettings.getInstance()
    // Turning vector lines on drops the fills and leaves outlines only; PEAK mode also draws the
    // second hull set strongly at 0.9 instead of 0.18.
    val drawAvgZones = !inst.vectorLines
    val drawPeakZones = inst.meterOption == MeterOption.ALL ||
        inst.meterOption == MeterOption.PEAK
    val drawAvgPhaseTracer = inst.meterOption == MeterOption.ALL ||
        inst.meterOption == MeterOption.AVERAGE
    val drawPeakPhaseTracer = inst.meterOption == MeterOption.PEAK

    // Builds one point per speaker; null entries mark LFE, unmetered or near-silent speakers,
    // which drawSpeakerPath skips.
    fun speakerPoints(fmt: Float, useAverage: Boolean): List<Offset?> {
        val maxLevel = bedEntriesIdx.map { channelLevel(leftAvg, leftPeak, it, useAverage) }.maxOrNull()
            ?: 0f
        // Bed speakers are lifted to at least min(fmt, loudest bed level), so once any bed channel
        // is live, silent bed channels still give points: loudest 0.5 lifts a silent L to 0.02,
        // which passes the 0.01 cut. When every bed channel is silent nothing is lifted.
        val spotFloor = min(fmt, maxLevel)
        return speakers.mapIndexed { index, pos ->
            if (pos.chIndex >= MeterState.meters.size || pos.label == "LFE") return@mapIndexed null
            var level = channelLevel(leftAvg, leftPeak, index, useAverage)
            if (index in bedEntriesIdx) level = maxOf(level, spotFloor)
            if (level < 0.01f) return@mapIndexed null
            // Per-label weights reshape the hull (L and R up, C down, 5.1 surrounds down,
            // alternate heights up) before scaling.
            if (pos.label == "L" || pos.label == "R") level *= 1.028f
            if (pos.label == "C") level *= 0.92f
            if (format == AudioFormat.SURROUND5_1 &&
                (pos.label == "LS" || pos.label == "RS")
            ) {
                level *= 0.96f
            }
            if (pos.label in altBedLabels) level *= 1.15f
            val c = directionColor(pos.x, pos.y)
            // Example, 7.1 L at first-list level 0.5: 0.5 × 1.028 = 0.514, times overshoot 1.3 and
            // factor 1.3, puts the point about 0.869 radius from the center.
            val scale = radius * pos.overshoot * level * if (useAverage) 1.1f else 1.3f
            Offset(
                center.x + c.x * scale,
                center.y - c.y * scale
            )
        }
    }

    // The first call reads the first smoothed list (visual) and the second reads visualAlt; the
    // results feed the later and earlier hull passes respectively.
    val avgSpeakerPts = speakerPoints(fmt = 0.02f, useAverage = false)
    val rmsSpeakerPts = speakerPoints(fmt = 0.02f, useAverage = true)

    // Mean of the first smoothed list over each group; e.g. a bed mean of 0.4 gives intensity 0.6
    // + 0.3 = 0.9.
    val avgRms = if (bedEntriesIdx.isEmpty()) 0f
    else bedEntriesIdx.map { leftPeak[it] }.sum() / bedEntriesIdx.size
    val avgRmsAlt = if (altEntriesIdx.isEmpty()) 0f
    else altEntriesIdx.map { leftPeak[it] }.sum() / altEntriesIdx.size
    val avgIntensity = 0.6f + avgRms * 0.75f
    val altIntensity = 0.2f + avgRmsAlt * 0.55f

    if (drawPeakZones) {
        // ATMOS heights get their own hull so their level does not stretch the bed shape.
        drawSpeakerPath(this, center, rmsSpeakerPts, activeOrder, Color.Green, if (drawPeakPhaseTracer) 0.9f else 0.18f, drawShape = drawAvgZones, drawLine = true)
        if (format == AudioFormat.ATMOS) {
            drawSpeakerPath(this, center, rmsSpeakerPts, heightChannelIndices, Color.Cyan, if (drawPeakPhaseTracer) 0.9f else 0.18f, drawShape = drawAvgZones, drawLine = true)
        }
    }
    // Drawn after the zones above, so this layer sits on top when both are enabled.
    if (drawAvgPhaseTracer) {
        drawSpeakerPath(this, center, avgSpeakerPts, activeOrder, Color.Green, avgIntensity, drawShape = drawAvgZones, drawLine = true)
        if (format == AudioFormat.ATMOS) {
            drawSpeakerPath(this, center, avgSpeakerPts, heightChannelIndices, Color.Blue, altIntensity, drawShape = drawAvgZones, drawLine = true)
        }
    }

    if (inst.showVectorPhase) {
        for (link in links) {
            val ptsA = speakerPoint(positions, center, radius, link.a) ?: continue
            val ptsB = speakerPoint(positions, center, radius, link.b) ?: continue
            if (link.chIndex >= MeterState.meters.size) continue
            val img = MeterState.meters[link.chIndex]
            // Reads the link's meter position; the result goes negative only past 212.5, e.g. 255
            // gives 1 - 1.2 = -0.2.
            val level = 1.0 - img.position / 255.0 * 1.2
            // Only out-of-phase pairs get a line.
            if (level >= 0.0) continue
            // negOut grows with how far the reading passes that point: -0.2 gives a 2.6-wide line,
            // and a normal link's alpha becomes 0.8 + 0.06 = 0.86.
            val negOut = (-level).coerceIn(0.0, 1.0)
            val lineColor = if (link.kind == PhaseKind.HEIGHT) {
                Color(0xFF808080).copy(alpha = 0.5f)
            } else {
                Color.Red
            }
            // Surround-cross links are fainter at 0.3 except in 5.1, where every link starts at
            // 0.8.
            val lineAlpha = if (link.kind == PhaseKind.SURROUND_CROSS) 0.3 else 0.8
            val finalAlpha = if (format == AudioFormat.SURROUND5_1) 0.8 else lineAlpha
            drawLine(
                color = lineColor.copy(alpha = (finalAlpha + negOut * 0.3).toFloat().coerceIn(0f, 1f)),
                start = ptsA,
                end = ptsB,
                strokeWidth = (2.0 + negOut * 3.0).toFloat(),
                cap = StrokeCap.Round
            )
        }
    }

    if (inst.showChaName) {
        for ((i, pos) in speakers.withIndex()) {
            if (pos.label == "LFE" || pos.chIndex >= MeterState.meters.size) continue
            // With one height layer the back heights share the front heights' meters, so their
            // labels are skipped.
            if (atmosMode.heightLayers == 1 &&
                (pos.label == "LBH" || pos.label == "RBH")
            ) {
                continue
            }
            val isAlt = pos.label in altBedLabels
            // Radial factor per label, shrunk by 0.7 for alternate heights; L ends up at 1.2 ×
            // 1.12 ≈ 1.34 radius from the center.
            val bias = when (pos.label) {
                "L", "R" -> 1.2f
                "LS", "RS" -> 0.82f
                "LBS", "RBS" -> 0.98f
                "C" -> 0.92f
                else -> 1f
            } * if (isAlt) 0.7f else 1f
            // In one-layer mode the alternate labels are shifted 100 px down on screen.
            val reverseSurroundLift = if (atmosMode.heightLayers == 1 && isAlt) 100.0f else 0f
            val dir = directionColor(pos.x, pos.y)
            val dist = radius * bias
            val layoutDot = Offset(
                center.x + dir.x * dist * 1.12f,
                center.y - dir.y * dist * 1.12f + reverseSurroundLift
            )
            val chIdx = channelIndexByName[pos.label]
            val label = chIdx?.let { inst.getChannelLabel(it) } ?: pos.label
            val color = if (isAlt) Color.Cyan else Color.Green
            // The text is measured first so its size can centre the label on layoutDot.
            val layout = textMeasurer.measure(
                text = label,
                style = TextStyle(
                    color = color,
                    fontSize = inst.textSize.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center
                )
            )
            drawText(
                layout,
                topLeft = Offset(
                    layoutDot.x - layout.size.width / 2f,
                    layoutDot.y - layout.size.height / 2f
                )
            )
        }
    }
}

/** A speaker of the level vector: direction (x, y), reach, and the meter (channel index) it reads. */
data class SpeakerPos(val label: String, val x: Float, val y: Float, val overshoot: Float, val chIndex: Int)

/** A phase-line end point: direction (x, y) and reach. */
data class SpeakerPosPhase(val label: String, val x: Float, val y: Float, val overshoot: Float)

/** A meter's level on the meter scale: its peak hold. */
private val ChannelInfo.levelDb: Double get() = AppSettings.meterSlabels.toScale(displayLevelValue)
