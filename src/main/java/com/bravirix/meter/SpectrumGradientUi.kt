package com.bravirix.meter

import b.c.e.aB
import b.c.e.d_2
import b.c.e.o
import b.c.f.v_2

// UI surfaces (selector + preview) for spectrum gradients.

private fun resetStateFlag(): aB {
    return b.c.e.H.a(false, null, 2, null)
}

private fun setFlagValue(state: aB, value: Boolean) {
    state.a(value)
}

/**
 * The value argument is ignored; the flag is always set to false.
 */
fun resetFlag(state: aB, value: Boolean) {
    setFlagValue(state, false)
}

private fun enableFlag(state: aB) {
    setFlagValue(state, true)
}

private fun disableFlag(state: aB) {
    setFlagValue(state, false)
}

private fun Preview(spectrumGradient: SpectrumGradient, modifier: v_2?, composer: o, changed: Int, defaults: Int) {
    var mod = modifier
    val group = composer.c(-2013554740)
    var dirty = changed
    // Bit 1 of defaults means spectrumGradient was defaulted, so its slot is marked static (6)
    // without comparing.
    if ((defaults and 1) != 0) {
        dirty = dirty or 6
    } else if ((changed and 6) == 0) {
        // Records 4 when the gradient differs from the last composition and 2 when it is
        // unchanged.
        dirty = dirty or if (group.b(spectrumGradient)) 4 else 2
    }
    if ((defaults and 2) != 0) {
        dirty = dirty or 48
    } else if ((changed and 0x30) == 0) {
        // Same scheme for the modifier, two bits higher: 32 changed, 16 unchanged, 48 defaulted.
        dirty = dirty or if (group.b(mod)) 32 else 16
    }
    // Skips the body only when both arguments are unchanged (0x13 masked to 18) and the composer
    // allows skipping.
    if ((dirty and 0x13) == 18 && group.c()) {
        group.m()
    } else {
        if ((defaults and 2) != 0) {
            // A defaulted modifier falls back to the plain v_2.b modifier.
            mod = v_2.b
        }
        // Full-width 60dp strip with 8dp rounded corners, filled with the gradient's brush.
        b.c.b.c.w.a(
            b.c.b.z.a(
                b.c.a.e.a(
                    b.c.b.c.bb.b(b.c.b.c.bb.a(mod, 0.0f, 1), b.c.f.s.e.c(60.0f)),
                    b.c.b.g.h.a(b.c.f.s.e.c(8.0f))
                ),
                spectrumGradient.brush(), null, 0.0f, 6
            ),
            group, 0
        )
    }
    // Registers a restart lambda so the composable can be recomposed alone; changed or 1 forces
    // the restarted call to re-evaluate.
    val scope = group.l()
    if (scope != null) {
        val restartModifier = mod
        scope.a { nextComposer: Any?, _: Any? ->
            Preview(spectrumGradient, restartModifier, nextComposer as o, b.c.e.aT.a(changed or 1), defaults)
        }
    }
}

fun spectrumGradientPicker(modifier: v_2?, composer: o, changed: Int, defaults: Int) {
    var mod = modifier
    val group = composer.c(-113440887)
    var dirty = changed
    if ((defaults and 1) != 0) {
        dirty = dirty or 6
    } else if ((changed and 6) == 0) {
        dirty = dirty or if (group.b(mod)) 4 else 2
    }
    // Only one tracked argument here, so the skip test uses mask 3 against 2 (modifier unchanged).
    if ((dirty and 3) == 2 && group.c()) {
        group.m()
    } else {
        if ((defaults and 1) != 0) {
            mod = v_2.b
        }
        val prefs = ChannelPrefs.getInstance()

        // Remembered "menu expanded" flag
        group.b(43870063)
        // A slot equal to the empty sentinel means first composition; the flag state is created
        // and stored once, then reused.
        val cachedFlag = group.r()
        val showStops: aB
        if (cachedFlag == b.c.e.p.a()) {
            showStops = resetStateFlag()
            group.a(showStops)
        } else {
            showStops = cachedFlag as aB
        }
        group.h()

        // Column: 16dp padding, 16dp spacing between children
        val columnModifier = b.c.b.c.aF.a(mod, b.c.f.s.e.c(16.0f))
        // 16dp vertical spacing between column children; 6 is the changed mask passed through.
        val columnPolicy = b.c.b.c.N.a(b.c.b.c.a.a(b.c.f.s.e.c(16.0f)), b.c.f.c.m(), group, 6)
        val columnKeyHash = b.c.a.e.b(group, 0)
        val columnLocals = group.s()
        val columnNodeModifier = b.c.f.p.a(group, columnModifier)
        val columnFactory = b.c.f.l.p.a()
        // Node emission requires a d_2 applier; any other applier takes the b.c.a.e.d() path.
        if (group.a() !is d_2) {
            b.c.a.e.d()
        }
        group.n()
        // Inserting creates a fresh node; otherwise the existing node is reused.
        if (group.b()) {
            group.a(columnFactory)
        } else {
            group.o()
        }
        b.c.e.cb.a(group, columnPolicy, b.c.f.l.p.d())
        b.c.e.cb.a(group, columnLocals, b.c.f.l.p.c())
        val columnSetKeyHash = b.c.f.l.p.e()
        // The composite key hash is written only on insert or when it differs from the stored
        // slot.
        if (group.b() || group.r() != columnKeyHash) {
            group.a(columnKeyHash as Any)
            group.a(columnKeyHash as Any, columnSetKeyHash)
        }
        b.c.e.cb.a(group, columnNodeModifier, b.c.f.l.p.b())

        // Row: label and dropdown, vertically centered, 8dp spacing
        val rowAlignment = b.c.f.c.k()
        val rowSpacing = b.c.b.c.a.a(b.c.f.s.e.c(8.0f))
        val rowPolicy = b.c.b.c.aV.a(rowSpacing, rowAlignment, group, 54)
        val rowKeyHash = b.c.a.e.b(group, 0)
        val rowLocals = group.s()
        val rowNodeModifier = b.c.f.p.a(group, v_2.b)
        val rowFactory = b.c.f.l.p.a()
        if (group.a() !is d_2) {
            b.c.a.e.d()
        }
        group.n()
        if (group.b()) {
            group.a(rowFactory)
        } else {
            group.o()
        }
        b.c.e.cb.a(group, rowPolicy, b.c.f.l.p.d())
        b.c.e.cb.a(group, rowLocals, b.c.f.l.p.c())
        val rowSetKeyHash = b.c.f.l.p.e()
        if (group.b() || group.r() != rowKeyHash) {
            group.a(rowKeyHash as Any)
            group.a(rowKeyHash as Any, rowSetKeyHash)
        }
        b.c.e.cb.a(group, rowNodeModifier, b.c.f.l.p.b())

        val labelWeight = b.c.f.r.b.y.d()
        b.c.d.cA.a(
            "Gradient:", null, b.c.f.g.n.e(), 0L, null, labelWeight, null, 0L, null, null, 0L, 0, false, 0, 0, null,
            null, group, 196998, 0, 131034
        )

        // Box holding the dropdown anchor and its menu
        val boxPolicy = b.c.b.c.w.a(b.c.f.c.a(), false)
        val boxKeyHash = b.c.a.e.b(group, 0)
        val boxLocals = group.s()
        val boxNodeModifier = b.c.f.p.a(group, v_2.b)
        val boxFactory = b.c.f.l.p.a()
        if (group.a() !is d_2) {
            b.c.a.e.d()
        }
        group.n()
        if (group.b()) {
            group.a(boxFactory)
        } else {
            group.o()
        }
        b.c.e.cb.a(group, boxPolicy, b.c.f.l.p.d())
        b.c.e.cb.a(group, boxLocals, b.c.f.l.p.c())
        val boxSetKeyHash = b.c.f.l.p.e()
        if (group.b() || group.r() != boxKeyHash) {
            group.a(boxKeyHash as Any)
            group.a(boxKeyHash as Any, boxSetKeyHash)
        }
        b.c.e.cb.a(group, boxNodeModifier, b.c.f.l.p.b())

        val anchorBase = b.c.a.e.a(
            b.c.b.c.bb.a(v_2.b, b.c.f.s.e.c(200.0f)),
            b.c.b.g.h.a(b.c.f.s.e.c(8.0f))
        )
        // Anchor background uses the base colour at 8% alpha.
        val anchorBackground = b.c.b.z.a(anchorBase, b.c.f.g.n.a(b.c.f.g.n.e(), 0.08f, 0.0f, 0.0f, 0.0f, 14), null, 2)

        // Remembered click handler that opens the menu
        group.b(-956541603)
        // Open handler is remembered so the clickable modifier receives the same lambda each
        // recomposition.
        val cachedOpen = group.r()
        val openMenu: Any?
        if (cachedOpen == b.c.e.p.a()) {
            val onOpen: () -> Unit = { enableFlag(showStops) }
            group.a(onOpen as Any)
            openMenu = onOpen
        } else {
            openMenu = cachedOpen
        }
        group.h()

        // 12dp horizontal and 8dp vertical padding around the clickable anchor.
        val anchorModifier = b.c.b.c.aF.a(
            b.c.b.N.a(anchorBackground, false, null, null, openMenu as Function0<*>, 7),
            b.c.f.s.e.c(12.0f), b.c.f.s.e.c(8.0f)
        )
        // Label and icon are pushed apart by the arrangement and vertically centred.
        val anchorPolicy = b.c.b.c.aV.a(b.c.b.c.a.f(), b.c.f.c.k(), group, 54)
        val anchorKeyHash = b.c.a.e.b(group, 0)
        val anchorLocals = group.s()
        val anchorNodeModifier = b.c.f.p.a(group, anchorModifier)
        val anchorFactory = b.c.f.l.p.a()
        if (group.a() !is d_2) {
            b.c.a.e.d()
        }
        group.n()
        if (group.b()) {
            group.a(anchorFactory)
        } else {
            group.o()
        }
        b.c.e.cb.a(group, anchorPolicy, b.c.f.l.p.d())
        b.c.e.cb.a(group, anchorLocals, b.c.f.l.p.c())
        val anchorSetKeyHash = b.c.f.l.p.e()
        if (group.b() || group.r() != anchorKeyHash) {
            group.a(anchorKeyHash as Any)
            group.a(anchorKeyHash as Any, anchorSetKeyHash)
        }
        b.c.e.cb.a(group, anchorNodeModifier, b.c.f.l.p.b())

        b.c.d.cA.a(
            ChannelPrefs.currentGradient().label(), null, b.c.f.g.n.e(), 0L, null, null, null, 0L, null, null, 0L, 0,
            false, 0, 0, null, null, group, 384, 0, 131066
        )
        val dropIcon = b.c.c.a.a.a.a(b.c.c.a.b_2.a)
        // Drop icon tinted with the base colour at 70% alpha.
        b.c.d.Y.a(dropIcon, null, null, b.c.f.g.n.a(b.c.f.g.n.e(), 0.7f, 0.0f, 0.0f, 0.0f, 14), group, 3120, 4)
        // Closes the anchor row; the menu below is a sibling inside the box.
        group.p()

        // Reads the flag during composition, so toggling it recomposes the menu.
        val expanded = showStops.b() as Boolean

        // Remembered dismiss handler that closes the menu
        group.b(-956524386)
        val cachedClose = group.r()
        val closeMenu: Any?
        if (cachedClose == b.c.e.p.a()) {
            val onDismiss: () -> Unit = { disableFlag(showStops) }
            group.a(onDismiss as Any)
            closeMenu = onDismiss
        } else {
            closeMenu = cachedClose
        }
        group.h()

        // The dropdown shows only while expanded is true; dismiss sets the flag back to false.
        b.c.d.bq.a(
            expanded, closeMenu as Function0<*>, null, 0L, null, null, null, 0L, 0.0f, 0.0f, null,
            b.c.e.d.v.a(-1168358002, true, GradientMenuContent(prefs, showStops), group, 54) as Function3<*, *, *>,
            group, 48, 48, 2044
        )
        // First closes the box, second closes the row.
        group.p()
        group.p()

        // Preview sits below the row inside the column at 60dp height with 8dp corners.
        Preview(
            ChannelPrefs.currentGradient(),
            b.c.a.e.a(b.c.b.c.bb.b(v_2.b, b.c.f.s.e.c(60.0f)), b.c.b.g.h.a(b.c.f.s.e.c(8.0f))),
            group, 0, 0
        )
        // Closes the outer column.
        group.p()
    }
    val scope = group.l()
    if (scope != null) {
        val restartModifier = mod
        scope.a { nextComposer: Any?, _: Any? ->
            spectrumGradientPicker(restartModifier, nextComposer as o, b.c.e.aT.a(changed or 1), defaults)
        }
    }
}
