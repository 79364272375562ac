package com.bravirix.meter

import kotlin.jvm.internal.Ref

private suspend fun SwipeGestureLambda(
    scope: b.c.f.i.c.L,
    sheet: SheetController,
    mode: MeterState
) {
    // The accumulated drag resets at creation and again when each gesture starts.
    val velocity = Ref.LongRef().apply { element = b.c.f.f.c.b() }

    b.c.b.a.E.a(
        scope,
        { _ -> velocity.element = b.c.f.f.c.b() },
        {
            // An upward swipe opens the sheet; horizontal swipes switch the view
            val current = velocity.element
            // Gestures whose accumulated value from d is under 50 are ignored as too small.
            if (b.c.f.f.c.d(current) < 50f) {
                return@a
            }

            val dx = b.c.f.f.c.a(current)
            val dy = b.c.f.f.c.b(current)
            // The larger component picks the axis, so an exact tie counts as vertical.
            val horizontal = kotlin.math.abs(dx) > kotlin.math.abs(dy)

            if (!horizontal) {
                // A negative y beyond 40 counts as upward and opens the sheet. Other vertical
                // swipes do nothing.
                if (b.c.f.f.c.b(current) < -40f) {
                    sheet.setVisible(true)
                }
                return@a
            }

            // Histogram mode is reachable when it is either enabled or pinned.
            val enabled = mode.isHistogramEnabled() || mode.isHistogramPinned()

            when {
                // A leftward swipe leaves histogram back to the stored view, or else enters
                // spectro and remembers the current view.
                b.c.f.f.c.a(current) < -40f -> {
                    val previous = mode.previousView()
                    when {
                        mode.currentView() == DisplayMode.HISTO && previous != null -> {
                            mode.setCurrentView(previous)
                            mode.setPreviousView(null)
                        }

                        mode.currentView() != DisplayMode.SPECTRO -> {
                            mode.setPreviousView(mode.currentView())
                            mode.setCurrentView(DisplayMode.SPECTRO)
                        }
                    }
                }

                // A rightward swipe is the mirror case. It enters histogram only when that mode is
                // allowed.
                b.c.f.f.c.a(current) > 40f -> {
                    val previous = mode.previousView()
                    when {
                        mode.currentView() == DisplayMode.SPECTRO && previous != null -> {
                            mode.setCurrentView(previous)
                            mode.setPreviousView(null)
                        }

                        mode.currentView() != DisplayMode.HISTO && enabled -> {
                            mode.setPreviousView(mode.currentView())
                            mode.setCurrentView(DisplayMode.HISTO)
                        }
                    }
                }
            }
        }
    ) { change, drag ->
        change.m()
        // Each drag delta adds to the running total after the change is consumed.
        velocity.element = b.c.f.f.c.b(velocity.element, drag.a())
    }
}
