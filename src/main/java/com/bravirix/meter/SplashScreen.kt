/*
 * Shows a full-screen black splash with the logo and two title lines. They fade and zoom in, stay
 * visible, then fade and zoom out before onFinished is called. The effect coroutine only changes
 * target values. animateFloatAsState interpolates toward those targets, and the Column reads the
 * animated values on each frame.
 */
package com.bravirix.meter

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import com.bravirix.meter.resources.Res
import com.bravirix.meter.resources.logo_b_foreground
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource

@Composable
fun SplashScreenView(onFinished: () -> Unit) {

    var opacity by remember { mutableFloatStateOf(0f) }   // fade-in
    var scale   by remember { mutableFloatStateOf(0.85f) } // zoom-in suave

    // The duration depends on the current target. A target of 1 fades in over 400 ms, and a target
    // of 0 fades out over 350 ms.
    val animatedOpacity by animateFloatAsState(
        targetValue = opacity,
        animationSpec = tween(if (opacity == 1f) 400 else 350), // fade-out mais rápido
        label = "splashOpacity"
    )
    // Scale uses the same rule: from 0.85 to 1 it takes 400 ms, and from 1 to 1.05 it takes 350
    // ms.
    val animatedScale by animateFloatAsState(
        targetValue = scale,
        animationSpec = tween(if (scale == 1f) 400 else 350),
        label = "splashScale"
    )

    // The Unit key runs this coroutine once per entry into composition, so state changes don't
    // restart it. If the splash leaves composition early, the coroutine is cancelled and
    // onFinished is not called.
    LaunchedEffect(Unit) {
        // Fade-in + zoom-in
        opacity = 1f
        // Both targets change together, so the fade and zoom run in parallel and overlap the 3000
        // ms wait.
        scale   = 1f

        delay(3000)  // tempo visível do splash

        // Fade-out ligeiramente mais rápido + zoom-out
        opacity = 0f
        scale   = 1.05f
        // This wait matches the 350 ms fade-out, so the content is invisible when onFinished
        // fires, about 3350 ms after start.
        delay(350)

        onFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // Scale and alpha apply to the whole column, so the logo and both texts animate as one
        // unit.
        Column(
            modifier = Modifier
                .scale(animatedScale)
                .alpha(animatedOpacity),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // A null contentDescription marks the logo as decorative for accessibility.
            Image(
                painter = painterResource(Res.drawable.logo_b_foreground),
                contentDescription = null,
                modifier = Modifier.size(160.dp)
            )

            Text(
                text = "UDP Audio Meter",
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )

            Text(
                text = "Professional Multichannel Level Monitoring",
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 14.sp
            )
        }
    }
}
