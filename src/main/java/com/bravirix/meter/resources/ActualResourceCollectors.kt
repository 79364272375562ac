/*
 * Lazily builds name-to-resource lookup maps on Res; only the drawable map gets entries, while the
 * string, array, plural and font maps stay empty.
 */
package com.bravirix.meter.resources

import org.jetbrains.compose.resources.DrawableResource

public val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
      // Filled once, on the first read; later reads return the same cached map, exposed as a
      // read-only Map.
      mutableMapOf<String, DrawableResource>().also {  _collectMainDrawable0Resources(it)}
}

public val Res.allStringResources: Map<String, Any> by lazy {
      mutableMapOf<String, Any>()
}

public val Res.allStringArrayResources: Map<String, Any> by lazy {
      mutableMapOf<String, Any>()
}

public val Res.allPluralStringResources: Map<String, Any> by lazy {
      mutableMapOf<String, Any>()
}

public val Res.allFontResources: Map<String, Any> by lazy {
      mutableMapOf<String, Any>()
}
