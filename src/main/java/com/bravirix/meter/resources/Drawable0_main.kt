package com.bravirix.meter.resources

import org.jetbrains.a.a.h

private object MainDrawable0 {
  /**
   * Each drawable is created once on first access and then shared by the accessor and the
   * collector map.
   */
  val icon: h by lazy { init_icon() }

  val logo: h by lazy { init_logo() }

  val logo_b_foreground: h by lazy { init_logo_b_foreground() }
}

public val Res.drawable.icon: h
  get() = MainDrawable0.icon

public val Res.drawable.logo: h
  get() = MainDrawable0.logo

public val Res.drawable.logo_b_foreground: h
  get() = MainDrawable0.logo_b_foreground

/**
 * Keys are the bare drawable names, while each resource's own id carries a "drawable:" prefix.
 */
internal fun _collectMainDrawable0Resources(map: MutableMap<String, h>) {
  map.put("icon", MainDrawable0.icon)
  map.put("logo", MainDrawable0.logo)
  map.put("logo_b_foreground", MainDrawable0.logo_b_foreground)
}

/**
 * Empty qualifier set with -1 offsets: one default variant, read as a whole file.
 */
private fun init_icon():
    h = org.jetbrains.a.a.h(
  "drawable:icon",
  setOf(

      org.jetbrains.a.a.N(setOf(),"composeResources/com.bravirix.meter.resources/drawable/icon.png", -1L, -1L)
  )
)

private fun init_logo():
    h = org.jetbrains.a.a.h(
  "drawable:logo",
  setOf(

      org.jetbrains.a.a.N(setOf(),"composeResources/com.bravirix.meter.resources/drawable/logo.ico", -1L, -1L)
  )
)

private fun init_logo_b_foreground():
    h = org.jetbrains.a.a.h(
  "drawable:logo_b_foreground",
  setOf(

      org.jetbrains.a.a.N(setOf(),"composeResources/com.bravirix.meter.resources/drawable/logo_b_foreground.png", -1L, -1L)
  )
)
