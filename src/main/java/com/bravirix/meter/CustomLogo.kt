/*
 * Holds a user-chosen logo as observable Compose state, backed by a PNG in the app data directory.
 * loadOnce fills the state from disk, saveLogo scales and places a source image on a 130-pixel
 * square canvas, writes it and reloads, and deleteLogo clears both the file and the state.
 */
package com.bravirix.meter

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.io.readBytes
import kotlin.math.min
import kotlin.math.roundToInt
import org.jetbrains.skia.Image

object CustomLogo {

    /**
     * Compose state, so UI reading getLogo is redrawn whenever a save, reload or delete replaces
     * the value.
     */
    private val logoState = mutableStateOf<ImageBitmap?>(null)
    fun getLogo(): ImageBitmap? = logoState.value

    private var loaded = false
    fun loadOnce() {
        if (loaded) return
        // Set before loading, so a failed read is not retried by later calls.
        loaded = true
        reloadFromDisk()
    }

    private fun logoFile(): File = AppDataDir.getAppDataDir().also { it.mkdirs() }.resolve("custom_logo.png")

    fun hasCustomLogo(): Boolean = logoFile().exists()

    private fun reloadFromDisk() {
        val file = logoFile()
        logoState.value = if (file.exists()) {
            // A corrupt or unreadable file leaves the logo null instead of throwing.
            runCatching { Image.makeFromEncoded(file.readBytes()).toComposeImageBitmap() }.getOrNull()
        } else null
    }

    fun saveLogo(sourceBytes: ByteArray, offsetVal: Offset, logoScale: Float, presetZoom: Float) {
        val file = logoFile()
        // Any decode, encode or read failure returns early and leaves the saved file untouched.
        val decoded = runCatching { Image.makeFromEncoded(sourceBytes) }.getOrNull() ?: return
        val encoded = runCatching { decoded.encodeToData()?.bytes }.getOrNull() ?: return

        val image = runCatching { ImageIO.read(ByteArrayInputStream(encoded)) }.getOrNull() ?: return
        val imgW = image.width.toFloat()
        val imgH = image.height.toFloat()

        // Layout is worked in a 100-unit square where the shorter side fills 100 at logoScale 1,
        // then scaled by 1.3 to the 130-pixel canvas. Example: a 200x400 image with zero offset
        // gives baseScale 0.5, size 100x200 and offsets 0 and -50, so it is drawn at (0, -65)
        // sized 130x260 and clipped by the canvas.
        val baseScale = 100f / min(imgW, imgH)
        val finalScale = baseScale * logoScale
        val scaledW = imgW * finalScale
        val scaledH = imgH * finalScale
        val logoOffsetX = (100f - scaledW) / 2f + offsetVal.x
        val logoOffsetY = (100f - scaledH) / 2f + offsetVal.y

        val canvasSize = 130
        val ox = logoOffsetX * 1.3f
        val oy = logoOffsetY * 1.3f
        val outImg = BufferedImage(canvasSize, canvasSize, BufferedImage.TYPE_INT_ARGB)
        val g2d = outImg.createGraphics()
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g2d.drawImage(image, ox.roundToInt(), oy.roundToInt(), (scaledW * 1.3f).roundToInt(), (scaledH * 1.3f).roundToInt(), null)
        g2d.dispose()

        runCatching { ImageIO.write(outImg, "png", file) }
        reloadFromDisk()
    }

    fun deleteLogo() {
        logoFile().delete()
        logoState.value = null
    }
}
