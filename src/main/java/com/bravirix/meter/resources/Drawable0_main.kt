/*
 * Declares three drawable resources and exposes each as a property on Res.drawable that reads from
 * MainDrawable0.INSTANCE. The init_ functions build each DrawableResource from a "drawable:" id
 * and one file path. _collectMainDrawable0Resources puts the same three into the name-keyed map
 * used by allDrawableResources.
 */
package com.bravirix.meter.resources

import org.jetbrains.compose.resources.DrawableResource

public val Res.drawable.icon: DrawableResource
  get() = MainDrawable0.INSTANCE.icon

public val Res.drawable.logo: DrawableResource
  get() = MainDrawable0.INSTANCE.logo

public val Res.drawable.logo_b_foreground: DrawableResource
  get() = MainDrawable0.INSTANCE.logo_b_foreground

/**
 * Keys are the bare names, without the "drawable:" prefix; putting an existing key again replaces
 * its value.
 */
internal fun _collectMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("icon", MainDrawable0.INSTANCE.icon)
  map.put("logo", MainDrawable0.INSTANCE.logo)
  map.put("logo_b_foreground", MainDrawable0.INSTANCE.logo_b_foreground)
}

/**
 * The empty qualifier set gives a single variant that applies to every configuration.
 */
internal fun init_icon():
    DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:icon",
  setOf(

      org.jetbrains.compose.resources.ResourceItem(setOf(),"composeResources/com.bravirix.meter.resources/drawable/icon.png", -1L, -1L)
  )
)

/**
 * Built the same way as init_icon, but it points at an .ico file rather than a PNG.
 */
internal fun init_logo():
    DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:logo",
  setOf(

      org.jetbrains.compose.resources.ResourceItem(setOf(),"composeResources/com.bravirix.meter.resources/drawable/logo.ico", -1L, -1L)
  )
)

internal fun init_logo_b_foreground():
    DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:logo_b_foreground",
  setOf(

      org.jetbrains.compose.resources.ResourceItem(setOf(),"composeResources/com.bravirix.meter.resources/drawable/logo_b_foreground.png", -1L, -1L)
  )
)
