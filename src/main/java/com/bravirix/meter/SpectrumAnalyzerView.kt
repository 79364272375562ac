/*
 * Draws a live audio spectrum from the frames held by MeterUdpClient and adjusts it with the
 * level, smoothing and channel options in AppSettings. SpectrumGateView is the public entry. It
 * requests the stream and shows a waiting box until a known format and at least 2048 bins arrive,
 * then shows SpectrumAnalyzerView. That view lays out the header row, the spectrum canvas and the
 * channel picker. For each new frame, the canvas keeps the raw values, updates the automatic level
 * offset and derives normalized bar heights. It then draws them as a filled path on a curved
 * logarithmic frequency axis with an optional dB and Hz grid.
 */
package com.bravirix.meter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min

/**
 * Turns the spectrum stream on while shown and off when it leaves, even if the gate is still on
 * screen.
 */
@Composable
private fun SpectrumAnalyzerView(modifier: Modifier = Modifier) {
    val monitor        = MeterUdpClient.instance
    val settings       = AppSettings.getInstance()

    // Canais disponíveis para o formato atual
    val format   = monitor.getDetectedFormat()
    // Keyed on the format read during composition, so the preset list is rebuilt only when that
    // format changes.
    val channels = remember(format) { ChannelPresets.takeFirst(monitor.getDetectedFormat()) }

    Column(modifier = modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Audio Format", fontWeight = FontWeight.W500)
            Spacer(Modifier.width(8.dp))
            Text(monitor.getDetectedFormat().displayName, fontWeight = FontWeight.W400)
            Spacer(Modifier.weight(1f))
            Text("Auto Level")
            Switch(
                    checked = settings.isAutoLevel(),
                    onCheckedChange = { settings.setAutoLevel(it) }
            )
            // The manual offset controls appear only with auto level off, because the canvas then
            // uses the manual value for its dB window.
            if (!settings.isAutoLevel()) {
                Spacer(Modifier.width(8.dp))
                Text("Offset:", style = MaterialTheme.typography.labelSmall)
                // The offset moves both ends of the dB window up by the same amount, from 0 to 50
                // dB.
                Slider(
                        value = settings.getOffsetValue(),
                        onValueChange = { settings.setOffsetValue(it) },
                        modifier = Modifier.width(100.dp),
                        valueRange = 0f..50f
                )
                Text("${settings.getOffsetValue().toInt()}dB", style = MaterialTheme.typography.labelSmall)
            }
        }

        Spacer(Modifier.height(12.dp))

        // The settings are passed as plain values, so the canvas re-derives its bars when any of
        // them differs between compositions.
        SpectrumCanvasWithOffset(
                spectrum       = monitor.getSpectrumBins(),
                smoothing       = settings.showSmoothed,
                smoothingFactor = settings.smoothingFactor,
                offsetDb        = settings.getOffsetValue(),
                autoLevel       = settings.isAutoLevel(),
                modifier        = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.DarkGray)
        )

        // An empty preset list hides the label and the picker entirely.
        if (!channels.isEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(
                    "Source Channel",
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.LightGray,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall
            )
            Spacer(Modifier.height(8.dp))
            // A selection first stores the preset in settings and then sends its index to the
            // monitor. SpectrumGateView later reads the stored channel to re-send it.
            ChannelPickerView(
                    channels = channels,
                    selected = settings.getChannel(),
                    format   = monitor.getDetectedFormat(),
                    onSelect = { channel: ChannelPreset ->
                        settings.applyPreset(channel)
                        monitor.setSourceChannel(channel.index)
                    }
            )
        }
    }

    // The gate view also toggles this flag, and asks for the stream again when this view leaves
    // while the gate is still shown.
    DisposableEffect(Unit) {
        monitor.setSpectrumEnabled(true)
        onDispose { monitor.setSpectrumEnabled(false) }
    }
}

// ── Entry: decide qual estado mostrar ───────────────────────────────────────

@Composable
fun SpectrumGateView(modifier: Modifier = Modifier) {
    val monitor = MeterUdpClient.instance
    val settings = AppSettings.getInstance()
    // The analyzer needs a known format and at least 2048 bins. With 2048 bins the last bin maps
    // to 2047 × 11.71875 ≈ 23988 Hz.
    val showAnalyzer = monitor.getDetectedFormat() != DetectedFormat.UNKNOWN && monitor.getSpectrumBins().size >= 2048

    // This effect spans the gate's whole lifetime, so the stream is switched off for good only
    // when the gate itself leaves.
    DisposableEffect(Unit) {
        monitor.setSpectrumEnabled(true)
        onDispose { monitor.setSpectrumEnabled(false) }
    }

    // Re-applies the saved source channel whenever the audio format changes, and asks for the
    // stream again whenever the analyzer and the waiting box swap, since the analyzer turns it off
    // when it leaves.
    LaunchedEffect(monitor.getDetectedFormat(), showAnalyzer) {
        monitor.setSourceChannel(settings.getChannel().index)
        // The format is known once frames arrive, so the stream request reaches the server too.
        monitor.setSpectrumEnabled(true)
    }

    // A server connected later is asked for the stream and the channel as well.
    LaunchedEffect(monitor.currentServer) {
        monitor.setSpectrumEnabled(true)
        monitor.setSourceChannel(settings.getChannel().index)
    }

    Column(modifier = modifier) {
        // Switching branches disposes or creates SpectrumAnalyzerView, and with it that view's
        // enable/disable effect.
        if (showAnalyzer) {
            SpectrumAnalyzerView(Modifier.fillMaxSize())
        } else {
            Box(
                    modifier = Modifier
                            .fillMaxSize()
                            .background(Color.DarkGray),
                    contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("〰", color = Color.LightGray.copy(alpha = 0.5f), fontSize = 48.sp)
                    Text(
                            "Waiting for spectrum data...",
                            color = Color.LightGray.copy(alpha = 0.7f),
                            fontSize = 16.sp
                    )
                }
            }
        }
    }
}

// ── SpectrumCanvasWithOffset ─────────────────────────────────────────────────

@Composable
private fun SpectrumCanvasWithOffset(
        spectrum: List<Float>,
        smoothing: Boolean,
        smoothingFactor: Double,
        offsetDb: Float,
        autoLevel: Boolean,
        modifier: Modifier = Modifier
) {
    // Settings are also read inside the draw block for the fill gradient and grid visibility, not
    // only through the parameters.
    val settings = AppSettings.getInstance()

    // Holds the last frame unsmoothed. It stays null until the first frame arrives, and the hover
    // readout reports these raw levels.
    var bars        by remember { mutableStateOf<FloatArray?>(null) }
    // Bar heights from 0 to 1, one per bin, derived from bars by updateBarValues.
    var peaks       by remember { mutableStateOf(FloatArray(0)) }
    // Offset in dB produced by updateAutoLevel. It is kept even while auto level is off but is
    // ignored then.
    var autoOffset  by remember { mutableFloatStateOf(0f) }
    // Starting at -106 gives an autoOffset of 0 until louder frames raise it.
    var trackedPeak by remember { mutableFloatStateOf(-106f) }
    // X of each bin at the last known canvas width, or -1 when out of range. Only the hover search
    // uses it.
    var binX        by remember { mutableStateOf(FloatArray(0)) }
    var canvasWidth by remember { mutableFloatStateOf(0f) }
    // Non-null only while a press is held; the readout box is drawn from it.
    var selectedBin by remember { mutableStateOf<HoverInfo?>(null) }

    // These wrappers let the local functions, called from effects and the gesture handler, read
    // the newest parameter values rather than those from the first composition.
    val currentOffsetDb        by rememberUpdatedState(offsetDb)
    val currentAutoLevel       by rememberUpdatedState(autoLevel)
    val currentSmoothing       by rememberUpdatedState(smoothing)
    val currentSmoothingFactor by rememberUpdatedState(smoothingFactor)

    // Limites da escala em dB: com auto level usa o offset calculado, senão o manual
    fun computeBottomDb(): Float = BOT_DB + (if (currentAutoLevel) autoOffset else currentOffsetDb)

    fun computeTopDb(): Float = TOP_DB + (if (currentAutoLevel) autoOffset else currentOffsetDb)

    // Recomputes peaks from bars without changing bars, so setting changes apply to the last frame
    // at once.
    fun updateBarValues() {
        // With no frame yet, the bars are cleared so the canvas draws no path.
        val raw = bars ?: run { peaks = FloatArray(0); return }
        val smoothed = if (currentSmoothing) {
            val factor = currentSmoothingFactor
            if (raw.size <= 1) raw else {
                // Smoothing works on a copy so bars keeps the raw levels shown by the hover
                // readout.
                val copy = raw.copyOf()
                val a    = factor.toFloat()
                // This runs left to right, and each bin mixes with its already smoothed neighbour.
                // Example: factor 0.5, bins -100 and -20 give -100 and -60.
                for (i in 1 until copy.size) copy[i] = a * copy[i - 1] + (1f - a) * copy[i]
                copy
            }
        } else raw

        // Each value is clamped into the current dB window and scaled to 0..1.
        peaks = FloatArray(smoothed.size) { i ->
            normalize(smoothed[i], computeBottomDb(), computeTopDb())
        }
    }

    // Acompanha o pico do sinal e desloca a escala para o manter visível
    fun updateAutoLevel(raw: FloatArray) {
        // Reads autoLevel directly rather than currentAutoLevel; it only runs from the per-frame
        // effect below, launched with each frame, when both hold the same value.
        if (autoLevel && raw.isNotEmpty()) {
            val peak = raw.maxOrNull() ?: -106f
            // Rising peaks pull trackedPeak toward the new peak by 60%, falling ones by 40%. Example:
            // trackedPeak -50 and peak -20 gives -50 × 0.4 + -20 × 0.6 = -32.
            trackedPeak = if (peak > trackedPeak) trackedPeak * (1f - 0.6f) + peak * 0.6f else trackedPeak * 0.6f + peak * 0.4f
            // trackedPeak minus -10 is trackedPeak + 10, clamped to 0..60 dB, so any trackedPeak at or below -10
            // yields an offset of 0.
            autoOffset = (trackedPeak - -10f).coerceIn(0f, 60f)
        }
    }

    // Procura o bin mais próximo da posição tocada
    fun updateHover(position: Offset) {
        // Before the first frame a press shows nothing.
        val raw = bars ?: return
        if (binX.isNotEmpty()) {
            var nearest  = 0
            var bestDist = Float.MAX_VALUE
            for (i in binX.indices) {
                // Bins marked -1 are skipped. If every bin is skipped, nearest stays at bin 0.
                if (!(binX[i] < 0f)) {
                    val dist = abs(binX[i] - position.x)
                    if (dist < bestDist) {
                        bestDist = dist
                        nearest  = i
                    }
                }
            }
            val frequency = binToFrequency(nearest)
            // The range check covers a binX array sized from a spectrum whose length differs from
            // the stored frame.
            val level     = if (nearest in raw.indices) raw[nearest] else -106f
            // The press position is stored packed. The offset extension at the end of the file
            // rebuilds it for placing the readout.
            selectedBin = HoverInfo(frequency, level, position.packedValue)
        }
    }

    // Recomputed only when the width or the bin count changes, not for each frame.
    LaunchedEffect(canvasWidth, spectrum.size) {
        binX = FloatArray(spectrum.size) { i ->
            val f = binToFrequency(i)
            if (f in FREQ_MIN..FREQ_MAX) frequencyToX(f, canvasWidth) else -1f
        }
    }

    // Re-derives the bars when a setting changes, without waiting for the next frame.
    LaunchedEffect(offsetDb, autoLevel, smoothing, smoothingFactor) {
        updateBarValues()
    }

    // Keyed on frames, so the spectrum is copied, auto-levelled and normalised anew when a
    // new frame arrives; later spectrum values each will re-run it.
    LaunchedEffect(spectrum.toList()) {
        // The auto level is updated before the bars are normalized, so this frame is drawn with
        // the offset it just produced.
        val raw = spectrum.toFloatArray()
        bars = raw
        updateAutoLevel(raw)
        updateBarValues()
    }

    val textMeasurer = rememberTextMeasurer()

    Box(modifier = modifier) {
        Canvas(
                modifier = Modifier
                        .fillMaxSize()
                        .onSizeChanged { canvasWidth = it.width.toFloat() }
                        .pointerInput(Unit) {
                            // The readout stays up while the finger is down. tryAwaitRelease
                            // returns on release or cancel, and the readout is then cleared.
                            detectTapGestures(onPress = { position ->
                                updateHover(position)
                                tryAwaitRelease()
                                selectedBin = null
                            })
                        }
        ) {
            val width  = size.width
            val height = size.height
            val n      = spectrum.size

            // Posição x de cada bin (-1 fora da faixa de frequências)
            val xs = FloatArray(n) { i ->
                val f = binToFrequency(i)
                // Bin 0 is 0 Hz, below FREQ_MIN, so it is never plotted. At 48 kHz and 4096
                // points, bin 1 is 11.72 Hz and is the first to be drawn.
                if (f in FREQ_MIN..FREQ_MAX) frequencyToX(f, width) else -1f
            }

            // The bars are drawn only when peaks matches the current bin count, so heights from a
            // frame of another size are never paired with these x positions.
            if (peaks.isNotEmpty() && peaks.size == n) {
                val path    = Path()
                var started = false
                for (i in peaks.indices) {
                    val x = xs[i]
                    if (!(x < 0f)) {
                        // A height of 1 reaches the top edge and 0 sits on the bottom edge.
                        val y = height - peaks[i] * height
                        if (!started) {
                            // The path starts on the bottom edge at the first plotted bin, so
                            // closing it forms a filled area under the curve.
                            path.moveTo(x, height)
                            path.lineTo(x, y)
                            started = true
                        } else {
                            path.lineTo(x, y)
                        }
                    }
                }
                if (started) {
                    // The path drops back to the bottom at the last plotted bin before closing.
                    val lastX = xs.lastOrNull { it >= 0f } ?: 0f
                    path.lineTo(lastX, height)
                    path.close()
                    drawPath(path, color = settings.currentGradient().getFillColor())
                }
            }

            if (settings.isGridVisible()) {
                val bottomDb = computeBottomDb()
                val topDb    = computeTopDb()

                // frequencyToX(10) is 0, so the 10 Hz line sits on the left edge.
                val gridFreqs = listOf(10f, 20f, 50f, 100f, 200f, 500f, 1000f, 2000f, 5000f, 10000f, 20000f)
                for (hz in gridFreqs) {
                    val x = frequencyToX(hz, width)
                    drawLine(
                            color = Color.White.copy(alpha = 0.25f),
                            start = Offset(x, 0f),
                            end = Offset(x, height),
                            strokeWidth = 1f
                    )
                }

                // normalize clamps, so levels outside the window collapse onto the top or bottom
                // edge. With offset 0 the window is -130..-4, and 0 dB lands at y = 0.
                val gridDbs = listOf(-120f, -110f, -100f, -90f, -80f, -70f, -60f, -50f, -40f, -30f, -20f, -10f, 0f)
                for (db in gridDbs) {
                    val y = height - normalize(db, bottomDb, topDb) * height
                    drawLine(
                            color = Color.White.copy(alpha = 0.15f),
                            start = Offset(0f, y),
                            end = Offset(width, y),
                            strokeWidth = 1f
                    )
                }

                val freqLabels = listOf(
                        20f to "20",
                        50f to "50",
                        100f to "100",
                        200f to "200",
                        500f to "500",
                        1000f to "1k",
                        2000f to "2k",
                        5000f to "5k",
                        10000f to "10k",
                        20000f to "20k"
                )
                val labelStyle = TextStyle(
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.W300
                )

                for ((hz, label) in freqLabels) {
                    val x = frequencyToX(hz, width)
                    // Labels within 30 px of either side are dropped so they are not cut off.
                    if (x > 30f && x < width - 30f) {
                        // Each label is centered on its line and sits 8 px above the bottom edge.
                        val layout = textMeasurer.measure(label, labelStyle)
                        drawText(
                                layout,
                                topLeft = Offset(x - layout.size.width / 2f, height - 8f - layout.size.height)
                        )
                    }
                }

                for (db in gridDbs) {
                    val y = height - normalize(db, bottomDb, topDb) * height
                    // The 15 px margin hides the labels of lines clamped onto an edge, so only
                    // levels inside the window are labelled.
                    if (y > 15f && y < height - 15f) {
                        val layout = textMeasurer.measure(
                                if (db == 0f) "0 dB" else db.toInt().toString(),
                                labelStyle
                        )
                        drawText(layout, topLeft = Offset(8f, y - layout.size.height / 2f))
                    }
                }
            }
        }

        // The box is aligned to the top start of the Box that the canvas fills, so the press
        // coordinates map directly onto this offset.
        val hover = selectedBin
        if (hover != null) {
            Text(
                    "%.0f Hz  ·  %.1f dB".format(hover.frequency, hover.level),
                    modifier = Modifier
                            .align(Alignment.TopStart)
                            .offset {
                                // The readout is placed 12 px right of and 24 px above the press
                                // point. The format call uses the default locale, so the decimal
                                // separator can vary.
                                IntOffset(hover.offset.x.toInt() + 12, (hover.offset.y - 24f).toInt())
                            }
                            .background(Color.DarkGray.copy(alpha = 0.85f), RoundedCornerShape(6.dp))
                            .padding(6.dp),
                    color = Color.White
            )
        }
    }
}

// ── ChannelPickerView ────────────────────────────────────────────────────────

@Composable
private fun ChannelPickerView(
        channels: List<ChannelPreset>,
        selected: ChannelPreset,
        format: DetectedFormat,
        onSelect: (ChannelPreset) -> Unit
) {
    // The column count depends on how many presets there are. For example, 10 presets give 6
    // columns.
    val columns = when (channels.size) {
        in 1..2  -> 2
        in 3..6  -> 6
        in 7..8  -> 8
        in 9..12 -> 6
        else     -> 8
    }

    // This is ceiling division: 10 presets over 6 columns give 2 rows.
    val rows = (channels.size + columns - 1) / columns
    // Scrolling is off, so the fixed height must fit every row: 2 rows give 2 × 50 + 8 + 8 = 116
    // dp.
    LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier.height(rows * 50.dp + (rows - 1) * 8.dp + 8.dp),
            userScrollEnabled = false
    ) {
        // Each button sends its own preset to onSelect.
        items(channels) { channel ->
            Button(onClick = { onSelect(channel) }) {
                Text(channel.toString())
            }
        }
    }
}

// ── Spectrum Canvas ──────────────────────────────────────────────────────────

private const val TOP_DB = -4f
/**
 * Both ends are shifted by the same offset, so the window stays 126 dB wide and normalize never
 * divides by zero.
 */
private const val BOT_DB = -130f
private const val SR     = 48000f
/**
 * Together with SR this gives a bin spacing of 48000 / 4096 = 11.71875 Hz.
 */
private const val FFT    = 4096

private const val FREQ_MIN = 10f
/**
 * This equals half of SR, the highest frequency the bins can represent.
 */
private const val FREQ_MAX = 24000f

/**
 * Example: -67 dB in the window -130..-4 gives 63 / 126 = 0.5. Values outside the window clamp to
 * 0 or 1.
 */
private fun normalize(dbVal: Float, minDb: Float, maxDb: Float): Float =
        (min(max(dbVal, minDb), maxDb) - minDb) / (maxDb - minDb)

// Frequência → posição x em escala logarítmica (curvada por 1.6)
private fun frequencyToX(hz: Float, width: Float): Float {
    // t is the log-scale position, from 0 at 10 Hz to 1 at 24 kHz. Below 10 Hz t turns negative,
    // and Math.pow then returns NaN, so callers pass only in-range frequencies.
    val logMin = log10(FREQ_MIN.toDouble()).toFloat()
    val logMax = log10(FREQ_MAX.toDouble()).toFloat()
    val t      = ((log10(hz.toDouble()).toFloat() - logMin) / (logMax - logMin)).toDouble()
    // The 1.6 power compresses the low end. For 1 kHz, t ≈ 0.592 becomes ≈ 0.432 of the width.
    return Math.pow(t, 1.6).toFloat() * width
}

/**
 * Example: bin 85 gives 85 × 11.71875 ≈ 996 Hz.
 */
internal fun binToFrequency(bin: Int, sampleRate: Float = SR, fftSize: Int = FFT) =
        bin * (sampleRate / fftSize)

/**
 * Rebuilds the press Offset from the packed value that updateHover stored in HoverInfo.
 */
private val HoverInfo.offset: Offset get() = Offset(position)
