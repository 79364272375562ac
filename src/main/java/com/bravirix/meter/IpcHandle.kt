package com.bravirix.meter

import com.sun.jna.platform.win32.WinNT.HANDLE

/** Owns a kernel handle; [close] releases it once. */
class IpcHandle(private var handle: HANDLE?, private val name: String) {
    fun waitFor(timeoutMs: Int): Boolean {
        // After close the handle is null, so writes fail with false instead of reaching a released
        // handle.
        val h = handle ?: return false
        return WinIpc.waitForObject(h, timeoutMs)
    }

    /** Returns false once the handle has been closed. */
    fun signal(): Boolean {
        val h = handle ?: return false
        return WinIpc.releaseSemaphore(h)
    }

    fun close() {
        val h = handle ?: return
        // Clearing before the release means a second close, or one re-entered during it, does
        // nothing.
        handle = null
        WinIpc.closeHandle(h, name)
    }
}
