package com.bravirix.meter

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun SwipeGestureLambda(
    scope: PointerInputScope,
    sheet: MeterUdpClient,
    mode: MeterState
) {
    // The accumulated drag resets at creation and again when each gesture starts.
    var velocity = Offset.Zero

    scope.detectDragGestures(
        { _ -> velocity = Offset.Zero },
        {
            // An upward swipe opens the sheet; horizontal swipes switch the view
            val current = velocity
            // Gestures whose accumulated getDistance() is under 50 are ignored as too small.
            if (current.getDistance() < 50f) {
                return@detectDragGestures
            }

            val dx = current.x
            val dy = current.y
            // The larger component picks the axis, so an exact tie counts as vertical.
            val horizontal = kotlin.math.abs(dx) > kotlin.math.abs(dy)

            if (!horizontal) {
                // A negative y beyond 40 counts as upward and opens the sheet. Other vertical
                // swipes do nothing.
                if (current.y < -40f) {
                    sheet.setConnectionDialogVisible(true)
                }
                return@detectDragGestures
            }

            // Histogram mode is reachable when it is either enabled or pinned.
            val enabled = mode.isHistogramEnabled() || mode.isHistogramPinned()

            when {
                // A leftward swipe leaves histogram back to the stored view, or else enters
                // spectro and remembers the current view.
                current.x < -40f -> {
                    val previous = mode.previousView()
                    when {
                        mode.currentView() == MeterStyle.HISTO && previous != null -> {
                            mode.setCurrentView(previous)
                            mode.setPreviousView(null)
                        }

                        mode.currentView() != MeterStyle.SPECTRO -> {
                            mode.setPreviousView(mode.currentView())
                            mode.setCurrentView(MeterStyle.SPECTRO)
                        }
                    }
                }

                // A rightward swipe is the mirror case. It enters histogram only when that mode is
                // allowed.
                current.x > 40f -> {
                    val previous = mode.previousView()
                    when {
                        mode.currentView() == MeterStyle.SPECTRO && previous != null -> {
                            mode.setCurrentView(previous)
                            mode.setPreviousView(null)
                        }

                        mode.currentView() != MeterStyle.HISTO && enabled -> {
                            mode.setPreviousView(mode.currentView())
                            mode.setCurrentView(MeterStyle.HISTO)
                        }
                    }
                }
            }
        }
    ) { change, drag ->
        change.consume()
        // Each drag delta adds to the running total after the change is consumed.
        velocity = velocity + drag
    }
}

/** The swipe handler as the meter area attaches it. */
internal suspend fun PointerInputScope.meterSwipes(sheet: MeterUdpClient, mode: MeterState) = SwipeGestureLambda(this, sheet, mode)
