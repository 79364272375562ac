package com.bravirix.meter

private class MeterEventHandler(
    private val state: b.c.e.aB,
    private val sheet: SheetController,
    private val mode: MeterState,
    private val enabled: Boolean
) : (Any?) -> Boolean {
    /**
     * Returns true only when the key event is consumed, so unhandled keys can go elsewhere.
     */
    override fun invoke(arg: Any?): Boolean {
        val event = (arg as b.c.f.i.a.d).a()
        val code = b.c.f.i.a.g.d(event)

        // Events whose code does not match this one kind are left unhandled.
        if (!b.c.f.i.a.e.a(code, b.c.f.i.a.e.c())) return false
        // If any of these three checks holds, the key is ignored.
        if (b.c.f.i.a.g.g(event) || b.c.f.i.a.g.f(event) || b.c.f.i.a.g.e(event)) return false

        val key = b.c.f.i.a.g.b(event)
        return when {
            b.c.f.i.a.b_2.a(key, b.c.f.i.a.b_2.e()) -> {
                state.a(!(state.b() as Boolean))
                true
            }

            b.c.f.i.a.b_2.a(key, b.c.f.i.a.b_2.c()) -> {
                sheet.setVisible(!sheet.isVisible())
                true
            }

            b.c.f.i.a.b_2.a(key, b.c.f.i.a.b_2.d()) -> {
                mode.setOverlayVisible(!mode.isOverlayVisible())
                true
            }

            b.c.f.i.a.b_2.a(key, b.c.f.i.a.b_2.f()) -> {
                // The previous view is stored so the close key can restore it later.
                mode.setPreviousView(mode.currentView())
                mode.setCurrentView(DisplayMode.SPECTRO)
                true
            }

            b.c.f.i.a.b_2.a(key, b.c.f.i.a.b_2.n()) -> {
                // Closes the topmost open element, one per key press
                when {
                    mode.isOverlayVisible() -> {
                        mode.setOverlayVisible(false)
                        true
                    }

                    state.b() as Boolean -> {
                        state.a(false)
                        true
                    }

                    // When enabled, this branch always consumes the key, even if the sheet is
                    // already hidden. The spectro branch below is then unreachable.
                    enabled -> {
                        sheet.setVisible(false)
                        true
                    }

                    mode.currentView() == DisplayMode.SPECTRO -> {
                        mode.previousView()?.let { mode.setCurrentView(it) }
                        // The previous view is cleared even when it was null.
                        mode.setPreviousView(null)
                        true
                    }

                    else -> false
                }
            }

            b.c.f.i.a.b_2.a(key, b.c.f.i.a.b_2.l()) -> {
                performPrimaryAction()
                true
            }

            else -> false
        }
    }
}
