package com.bravirix.meter.resources

import org.jetbrains.a.a.h

public actual val Res.allDrawableResources: Map<String, h> by lazy {
      // The map is built once on first read; reading it forces all three drawables into existence,
      // so none stays lazy after this.
      mutableMapOf<String, h>().also {  _collectMainDrawable0Resources(it)}
}

/**
 * String, array, plural and font maps are always empty here because no such resources are
 * collected.
 */
public actual val Res.allStringResources: Map<String, Any> by lazy {
      mutableMapOf<String, Any>()
}

public actual val Res.allStringArrayResources: Map<String, Any> by lazy {
      mutableMapOf<String, Any>()
}

public actual val Res.allPluralStringResources: Map<String, Any> by lazy {
      mutableMapOf<String, Any>()
}

public actual val Res.allFontResources: Map<String, Any> by lazy {
      mutableMapOf<String, Any>()
}
