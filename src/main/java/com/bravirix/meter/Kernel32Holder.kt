/*
 * Loads kernel32 through JNA once as the WinIpc.Kernel32Ipc interface.
 */
package com.bravirix.meter

import com.sun.jna.Native

object Kernel32Holder {
    @JvmStatic
    val kernel32: WinIpc.Kernel32Ipc = Native.load("kernel32", WinIpc.Kernel32Ipc::class.java)
}
