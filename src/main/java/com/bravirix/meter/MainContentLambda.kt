package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import com.bravirix.meter.resources.Res
import com.bravirix.meter.resources.icon
import org.jetbrains.compose.resources.painterResource

/** Root lambda used by [main] to build the main window content. */
internal class MainContentLambda(
    private val windowState: WindowState,
) {
    @Composable
    operator fun invoke(applicationScope: ApplicationScope) {
        // Reuses the remembered close callback unless the scope changed or nothing is stored yet.
        val onClose = remember(applicationScope) {
            ExitAppReference(applicationScope)
        }
        val iconPainter = painterResource(Res.drawable.icon)
        // The title must match the string the window effects search for, or they find no frame.
        Window(
            onCloseRequest = onClose, state = windowState, title = "UDP Audio Meter", icon = iconPainter,
            content = { MeterContentLambda(windowState)(this) },
        )
    }
}

/** Opens the main window; MainKt.main calls this once the services have started. */
fun showMainWindow() {
    // Initial window size: 1180 x 820
    val windowState = WindowState(size = DpSize(1180.dp, 820.dp))
    // The window content receives the same windowState that was created above, so it starts at
    // 1180 x 820.
    application { MainContentLambda(windowState)(this) }
}
