/*
 * Saves a generated PNG as the custom logo, checks that custom_logo.png appears in the data folder
 * and can be read back, then deletes it and checks that the file and the loaded logo are both
 * gone.
 */
package com.bravirix.meter

import androidx.compose.ui.geometry.Offset
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.junit.jupiter.api.BeforeAll

class CustomLogoTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun home() = TestHome.use()
    }

    @Test
    fun `saving a logo writes custom_logo png and removing it deletes the file`() {
        // A blank 200 × 100 image encoded to PNG in memory.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", it) }
        val file = File(AppDataDir.getAppDataDir(), "custom_logo.png")

        CustomLogo.saveLogo(png.toByteArray(), Offset(5f, 0f), 1.2f, 1f)
        // The stored file is 130 px wide, not 200, so saving rescales the image.
        assertEquals(130, ImageIO.read(file).width)
        assertNotNull(CustomLogo.getLogo())

        CustomLogo.deleteLogo()
        assertFalse(file.exists())
        // After deleting, getLogo returns null.
        assertNull(CustomLogo.getLogo())
    }
}
