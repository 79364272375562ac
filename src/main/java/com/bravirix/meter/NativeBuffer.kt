/*
 * Wraps a JNA pointer to a native memory region of a fixed size and reads and writes it by byte
 * offset. Each access falls back to 0, an empty array, an empty string or a no-op once the pointer
 * is null, which release makes it. Range-checked methods skip requests that fall outside size. The
 * companion object holds a Compose logo picker whose remembered state moves through two phases.
 * With no logo bytes it offers an AWT file dialog, and once bytes are loaded it shows a draggable,
 * scalable preview that is saved or removed through CustomLogo.
 */
package com.bravirix.meter

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sun.jna.Pointer
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.nio.charset.StandardCharsets
import kotlin.math.min
import org.jetbrains.skia.Image as SkiaImage

/**
 * The size is the bound for the range checks, and the name is passed to WinIpc.unmapView together
 * with the pointer when the buffer is released.
 */
open class NativeBuffer(
    private var pointer: Pointer?,
    private val size: Int,
    private val name: String,
) {

    /**
     * Masking with 0xFF turns a stored byte of -1 into 255, and a null pointer yields 0.
     */
    open fun readUnsignedByte(offset: Int): Int =
        pointer?.getByte(offset.toLong())?.toInt()
            ?.and(0xFF) ?: 0

    /**
     * Masking with 0xFFFF turns a stored short of -2 into 65534.
     */
    open fun readUnsignedShort(offset: Int): Int =
        pointer?.getShort(offset.toLong())?.toInt()
            ?.and(0xFFFF) ?: 0

    /**
     * toShort keeps only the low 16 bits, so 70000 is stored as 4464; nothing happens once the
     * pointer is null.
     */
    open fun writeShort(offset: Int, value: Int) {
        pointer?.setShort(offset.toLong(), value.toShort())
    }

    // Always clears two bytes; the second argument is not used.
    open fun writeZeros(offset: Int, count: Int) {
        val p = pointer ?: return
        // Both bytes must lie inside the region: with size 10, offset 8 is written but offset 9 is
        // skipped.
        if (offset < 0 || offset + 2 > size) return
        p.write(offset.toLong(), ByteArray(2), 0, 2)
    }

    open fun readBytes(offset: Int, count: Int): ByteArray {
        val p = pointer ?: return ByteArray(0)
        // Any rejected request gives an empty array rather than an error: with size 16, offset 12
        // and count 4 reads, but count 5 returns empty.
        if (offset < 0 || count <= 0 || offset + count > size) return ByteArray(0)
        return p.getByteArray(offset.toLong(), count)
    }

    open fun readString(offset: Int, length: Int): String {
        val bytes = readBytes(offset, length)
        // Every requested byte is decoded, so zero padding in the region becomes NUL characters in
        // the string.
        return if (bytes.isEmpty()) "" else String(bytes, StandardCharsets.UTF_8)
    }

    // Copies from the start of [bytes]; [srcOffset] is not applied.
    open fun writeBytes(offset: Int, bytes: ByteArray, srcOffset: Int, length: Int) {
        val p = pointer ?: return
        // length must also fit in bytes, since the copy always starts at index 0 of the array.
        if (offset < 0 || length <= 0 || offset + length > size || length > bytes.size) return
        p.write(offset.toLong(), bytes, 0, length)
    }

    open fun release() {
        val p = pointer ?: return
        // The field is cleared before unmapping, so later calls see null and return their
        // fallbacks, and a second release returns early without unmapping again.
        pointer = null
        WinIpc.unmapView(p, name)
    }

    companion object {

        @JvmStatic
        @Composable
        fun LogoPickerView(onClose: () -> Unit, modifier: Modifier = Modifier, onPick: () -> Unit = {}) {
            val logo = CustomLogo
            var logoBytes by remember { mutableStateOf<ByteArray?>(null) }
            var loadedImage by remember { mutableStateOf<ImageBitmap?>(null) }
            var logoScale by remember { mutableStateOf(1f) }
            var logoOffset by remember { mutableStateOf(Offset.Zero) }
            var isLoading by remember { mutableStateOf(false) }
            // canRender depends only on logoBytes, so bytes that fail to decode still switch to
            // the editing controls, with an empty black frame.
            val canRender = logoBytes != null

            AccentThemeWrapper {
                Surface(
                    modifier = modifier,
                    color = Color.Transparent,
                ) {
                  Column(Modifier.padding(16.dp), Arrangement.spacedBy(10.dp), Alignment.CenterHorizontally) {
                    Text("Custom Logo", fontSize = 15.sp)
                    // Clearing logoBytes returns the view to the picking phase and drops the
                    // previous scale and drag offset.
                    val resetState = {
                        logoBytes = null
                        loadedImage = null
                        logoScale = 1f
                        logoOffset = Offset.Zero
                    }
                    // A decode failure is caught by runCatching and leaves loadedImage null; scale
                    // and offset restart at 1 and zero for each new image.
                    val loadLogo: (ByteArray) -> Unit = { bytes ->
                        isLoading = true
                        logoBytes = bytes
                        loadedImage = runCatching {
                            SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap()
                        }.getOrNull()
                        logoScale = 1f
                        logoOffset = Offset.Zero
                        isLoading = false
                    }

                    // The preview frame is the saved logo's 100-unit square (1 dp per unit); the image's short
                    // side fills it at scale 1, as CustomLogo.saveLogo draws it.
                    if (canRender) Box(Modifier.size(100.dp).clip(RectangleShape).background(Color.Black), Alignment.Center) {
                        loadedImage?.let { image ->
                            val base = 100f / min(image.width, image.height)
                            Image(
                                bitmap = image,
                                contentDescription = "Custom logo",
                                modifier = Modifier
                                    .requiredSize((image.width * base).dp, (image.height * base).dp)
                                    .offset(logoOffset.x.dp, logoOffset.y.dp)
                                    .scale(logoScale)
                                    .pointerInput(Unit) {
                                        // The gesture block is keyed on Unit, so it is not
                                        // restarted on recomposition; it updates logoOffset
                                        // through the delegated state.
                                        detectDragGestures { change, dragAmount ->
                                            change.consume()
                                            // The offset is kept in dp, so the pixel drag is divided by the density.
                                            logoOffset += Offset(dragAmount.x / density, dragAmount.y / density)
                                        }
                                    },
                            )
                        }
                    }
                    if (canRender) {
                        Text(
                            text = "\u270E",
                            color = Color(0xFFBBBBBB),
                            fontSize = 14.sp,
                            modifier = Modifier.clickable { resetState() },
                        )
                    } else {
                        Text(
                            text = "Drop logo here\nor click to select",
                            color = Color(0xFF888888),
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                            modifier = Modifier.clickable {
                                // onPick runs only when a file was actually read; the Browse
                                // button below loads a file without calling onPick.
                                pickLogoBytes()?.let { bytes ->
                                    loadLogo(bytes)
                                    onPick()
                                }
                            },
                        )
                    }
                    if (canRender) {
                        // The slider limits the scale to between a quarter and four times the base
                        // fit.
                        Slider(logoScale, { logoScale = it }, Modifier.width(240.dp), valueRange = 0.25f..4f)
                        Row {
                            TextButton(resetState) { LogoPickerCancelContent(this) }
                            // The offset, the scale and a fixed 1f are passed to saveLogo; the
                            // picker closes even if logoBytes is null and nothing is saved.
                            TextButton({ logoBytes?.let { logo.saveLogo(it, logoOffset, logoScale, 1f) }; onClose() }) {
                                LogoPickerSaveLogoContent(this)
                            }
                        }
                    } else {
                        Row {
                            TextButton({ pickLogoBytes()?.let(loadLogo) }) { BrowseFilesLabelComposable(this) }
                            TextButton(onClose) { DoneLabelComposable(this) }
                        }
                        // The remove option appears only in the picking phase, and only while a
                        // custom logo exists.
                        if (logo.hasCustomLogo()) {
                            TextButton({ logo.deleteLogo(); onClose() }) { RemoveCustomLogoLabelComposable(this) }
                        }
                    }
                  }
                }
            }()
        }

        private fun pickLogoBytes(): ByteArray? {
            // A LOAD dialog with no owner frame; making it visible blocks until the user closes
            // it.
            val dialog = FileDialog(null as? Frame, "Select logo image", FileDialog.LOAD)
            dialog.setFilenameFilter { _, n -> n.lowercase().let { it.endsWith(".png") || it.endsWith(".jpg") || it.endsWith(".jpeg") } }
            dialog.isVisible = true
            // Cancelling leaves the directory or the file unset, which ends the pick with null.
            val dir = dialog.directory ?: return null
            val name = dialog.file ?: return null
            val file = File(dir, name)
            if (!file.isFile) return null
            // A path that is not a regular file, or a read that throws, also gives null, so
            // callers treat every failure the same as a cancel.
            return runCatching { file.readBytes() }.getOrNull()
        }
    }
}
