package com.bravirix.meter.resources

public object Res {
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  /**
   * The path is relative to this module's resource folder, so "drawable/icon.png" reads the icon's
   * bytes.
   */
  public suspend fun readBytes(path: String): ByteArray = org.jetbrains.a.a.P.a("composeResources/com.bravirix.meter.resources/$path")

  public fun getUri(path: String): String = org.jetbrains.a.a.P.a("composeResources/com.bravirix.meter.resources/$path")
}
