package com.bravirix.meter

import kotlin.math.log10
import kotlin.math.pow
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

class SoundMeterTest {
    private val noOffsets = HostOffsets(0.0, 0.0, 0.0, 0.0)

    @BeforeTest
    fun clear() = SoundMeter.reset()

    /** One status reading as the client passes it: EBU and ATSC short-term both [lufs]. */
    private fun reading(time: Double, lufs: Float) = SoundMeter.addMeasurement(
        time, lufs, true, lufs, true, lufs, true, false, false, false, false, noOffsets,
    )

    @Test
    fun `readings within one second are averaged as energy into one sample`() {
        reading(10.0, -20f) // a first reading only starts the buckets
        for ((i, lufs) in listOf(-20f, -26f, -20f, -26f).withIndex()) reading(10.2 + 0.2 * i, lufs)
        reading(11.0, -30f) // the next second flushes the previous one

        val energy = (2 * 10.0.pow(-20 / 10.0) + 2 * 10.0.pow(-26 / 10.0)) / 4
        val sample = SoundMeter.samples.single()
        assertEquals(10.0, sample.timeSec)
        assertEquals(10 * log10(energy), sample.rawEbuSt, 1e-6)
        assertEquals(10 * log10(energy), sample.rawAtscSt, 1e-6)
    }

    @Test
    fun `a jump of more than half a second starts over instead of averaging across the gap`() {
        for (i in 0..4) reading(10.0 + 0.2 * i, -20f)
        for (i in 0..5) reading(12.0 + 0.2 * i, -30f)

        val sample = SoundMeter.samples.single()
        assertEquals(12.0, sample.timeSec)
        assertEquals(-30.0, sample.rawEbuSt, 1e-6)
    }

    @Test
    fun `a pending run that starts the buckets still opens the capture window, which drops its seconds`() {
        val shortTerm = HostOffsets(0.0, -2.0, 0.0, 0.0)
        // All pending from the first reading: the window opens 2 s on and lasts 2 s.
        for (i in 0..25) SoundMeter.addMeasurement(
            10.0 + 0.2 * i, -20f, true, -20f, true, -20f, true, false, false, true, false, shortTerm,
        )
        assertEquals(-200.0, SoundMeter.samples.single { it.timeSec == 13.0 }.rawEbuSt)
        assertEquals(-20.0, SoundMeter.samples.single { it.timeSec == 10.0 }.rawEbuSt, 1e-6)
    }

    @Test
    fun `a reset during a capture leaves nothing of the old bucket for the next reading`() {
        // Holding readings capture the ATSC side, so the open bucket holds only captured readings.
        for (i in 0..3) SoundMeter.addMeasurement(10.0 + 0.2 * i, -20f, true, -20f, true, -20f, true, false, false, false, true, noOffsets)
        SoundMeter.reset()
        reading(50.0, -20f)
        assertEquals(emptyList(), SoundMeter.samples.toList())
    }

    @Test
    fun `history steps longer than one and a half seconds break the chart lines`() {
        SoundMeter.replaceSamples(listOf(0.0, 1.0, 2.0, 5.0, 6.0).map { Triple(it, -23.0, -24.0) })

        val rendered = SoundMeter.computeSamples(PseudoMode.SHORT_TERM, PseudoMode.SHORT_TERM, noOffsets, 0.0)
        assertEquals(listOf(true, false, false, true, false), rendered.map { it.gapBefore })
        assertEquals(listOf(-23.0, -24.0), listOf(rendered[3].ebuLufs, rendered[3].atscLufs))
    }
}
