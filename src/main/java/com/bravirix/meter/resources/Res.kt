/*
 * Res anchors the resource accessors; readBytes and getUri add this module's resource folder in
 * front of a relative path before calling Compose.
 */
package com.bravirix.meter.resources

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  /**
   * Given "drawable/icon.png", this reads
   * "composeResources/com.bravirix.meter.resources/drawable/icon.png".
   */
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/com.bravirix.meter.resources/$path")

  public fun getUri(path: String): String = getResourceUri("composeResources/com.bravirix.meter.resources/$path")
}
