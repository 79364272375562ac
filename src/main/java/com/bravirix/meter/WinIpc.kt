package com.bravirix.meter

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinNT.HANDLE
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary

/**
 * Thin wrapper over Windows named file-mapping and semaphore primitives via JNA.
 */
object WinIpc {

    /** Read the last Win32 error. Only call immediately after a failing API call. */
    private fun lastError(): Int = Kernel32Ipc.instance.GetLastError()

    /** Format a Win32 error into a human-readable warning message. */
    private fun formatError(operation: String, code: Int, target: String): String {
        // Maps common Win32 codes to a hint; anything else shows the raw code.
        val hint = when (code) {
            5 -> "access denied — different user or elevation level?"
            183 -> "already exists"
            2, 3 -> "not found — plugin not running?"
            else -> "GLE $code"
        }
        return "⚠️ $operation failed for $target ($hint)"
    }

    /**
     * Open an existing named file mapping and map a view.
     * Returns a [NativeBuffer] wrapping the mapped pointer, or null on failure.
     * Pushes a line to [MeterState.log] on any failure.
     */
    fun openSharedMemory(name: String, size: Int): NativeBuffer? {
        // Opens an existing mapping only; fails rather than creating one if the other side has not
        // made it.
        val hMap = Kernel32Ipc.instance.OpenFileMappingA(Kernel32Ipc.FILE_MAP_READ_WRITE, false, name)
        if (hMap == null) {
            val gle = lastError()
            MeterState.log(formatError("OpenFileMappingA", gle, name))
            return null
        }
        val ptr = Kernel32Ipc.instance.MapViewOfFile(
            hMap,
            Kernel32Ipc.FILE_MAP_READ_WRITE,
            0, 0,
            size.toLong(),
        )
        // Captured before CloseHandle, which could overwrite the last-error value.
        val gleMap = if (ptr == null) lastError() else 0
        // The mapped view keeps the mapping alive, so the handle can be closed as soon as mapping
        // is attempted.
        Kernel32Ipc.instance.CloseHandle(hMap)
        // Either a Kotlin null or a native NULL pointer counts as failure.
        if (ptr == null || ptr == Pointer.NULL) {
            MeterState.log(formatError("MapViewOfFile", gleMap, name))
            return null
        }
        // The caller owns the view and must release it through unmapView.
        return NativeBuffer(ptr, size, name)
    }

    /**
     * Open an existing named semaphore.
     * Returns an [IpcHandle] wrapping the handle, or null on failure.
     */
    fun openSemaphore(name: String): IpcHandle? {
        // Asks only for wait and release rights, not full access.
        val hSem = Kernel32Ipc.instance.OpenSemaphoreA(
            Kernel32Ipc.SEMAPHORE_SYNC_MODIFY,
            false,
            name,
        )
        if (hSem == null) {
            val gle = lastError()
            MeterState.log(formatError("OpenSemaphoreA", gle, name))
            return null
        }
        // The caller owns the handle and must close it through closeHandle.
        return IpcHandle(hSem, name)
    }

    /** Unmap a view. Pushes to [MeterState.log] on failure. */
    fun unmapView(pointer: Pointer, name: String) {
        // Failure is logged only; the caller gets no result.
        val ok = Kernel32Ipc.instance.UnmapViewOfFile(pointer)
        if (!ok) {
            val gle = lastError()
            MeterState.log(formatError("UnmapViewOfFile", gle, name))
        }
    }

    /**
     * Wait on a semaphore handle with the given timeout in milliseconds.
     * Returns true if the semaphore was acquired, false otherwise.
     */
    fun waitForObject(handle: HANDLE, timeoutMs: Int): Boolean {
        // Timeouts, abandonment and failures all come back as false; only WAIT_OBJECT_0 counts as
        // acquired.
        val rc = Kernel32Ipc.instance.WaitForSingleObject(handle, timeoutMs)
        return rc == Kernel32Ipc.WAIT_OBJECT_0
    }

    /** Release a semaphore handle by one count. Returns true on success. */
    fun releaseSemaphore(handle: HANDLE): Boolean {
        // No previous count is requested, so null is passed for it.
        return Kernel32Ipc.instance.ReleaseSemaphore(handle, 1, null)
    }

    /** Close a Win32 handle. Pushes to [MeterState.log] on failure. */
    fun closeHandle(handle: HANDLE, name: String) {
        val ok = Kernel32Ipc.instance.CloseHandle(handle)
        if (!ok) {
            val gle = lastError()
            MeterState.log(formatError("CloseHandle", gle, name))
        }
    }

    // ------------------------------------------------------------------
    // JNA extensions
    // ------------------------------------------------------------------

    public interface Kernel32Ipc : StdCallLibrary {
        /**
         * Nullable returns let a zero handle map to null, so callers can test failure with a null
         * check.
         */
        fun OpenFileMappingA(dwDesiredAccess: Int, bInheritHandle: Boolean, lpName: String): HANDLE?
        fun MapViewOfFile(
            hFileMappingObject: HANDLE,
            dwDesiredAccess: Int,
            dwFileOffsetHigh: Int,
            dwFileOffsetLow: Int,
            dwNumberOfBytesToMap: Long,
        ): Pointer?
        fun UnmapViewOfFile(lpBaseAddress: Pointer): Boolean
        fun OpenSemaphoreA(dwDesiredAccess: Int, bInheritHandle: Boolean, lpName: String): HANDLE?
        fun WaitForSingleObject(hHandle: HANDLE?, dwMilliseconds: Int): Int
        fun ReleaseSemaphore(hHandles: HANDLE?, lReleaseCount: Int, lpPreviousCount: IntByReference?): Boolean
        fun CloseHandle(hHandle: HANDLE?): Boolean
        /**
         * Valid only straight after a failing call, before any other kernel32 call.
         */
        fun GetLastError(): Int

        companion object {
            /** Lazily loaded kernel32 binding. */
            val instance: Kernel32Ipc by lazy {
                // Loaded on first use, so the binding is only resolved once a call is made.
                Native.load("kernel32", Kernel32Ipc::class.java)
            }

            // File mapping access: FILE_MAP_READ | FILE_MAP_WRITE
            const val FILE_MAP_READ_WRITE: Int = 0x0006
            // Semaphore access: SYNCHRONIZE | SEMAPHORE_MODIFY_STATE
            const val SEMAPHORE_SYNC_MODIFY: Int = 0x100002
            // WaitForSingleObject
            const val WAIT_OBJECT_0: Int = 0
        }
    }
}
