/*
 * Runs work on the Swing event dispatch thread, either queued at once or after a delay. Delays are
 * timed on one daemon thread shared by all instances through the companion object, which then
 * hands each task to SwingUtilities.invokeLater. The shared pendingTasks map holds one future per
 * Runnable, so scheduling the same Runnable again replaces its earlier pending run, and cancelTask
 * can stop it before it fires.
 */
package com.bravirix.meter

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

class MeterTaskScheduler(uiThread: UiThread = UiThread.getInstance()) {

    /**
     * Always queues, even when called on the event thread, so the function runs after the current
     * event; the result is true in every case.
     */
    fun post(function: () -> Unit): Boolean {
        SwingUtilities.invokeLater { runNow(function) }
        return true
    }

    fun postDelayed(runnable: Runnable, delayMillis: Long): Boolean {
        cancelScheduled(runnable)
        val future = scheduler.schedule(Runnable { runScheduled(runnable) }, delayMillis, TimeUnit.MILLISECONDS)
        pendingTasks[runnable] = future
        return true
    }

    /**
     * Each call wraps the function in a new Runnable, so repeated calls schedule independently
     * rather than replacing each other.
     */
    fun postFunctionDelayed(function: () -> Unit, delayMillis: Long): Boolean =
        postDelayed({ function() }, delayMillis)

    fun cancelTask(runnable: Runnable) {
        cancelScheduled(runnable)
    }

    private fun cancelScheduled(runnable: Runnable) {
        // cancel(false) does not interrupt a running task; once runScheduled has removed the entry
        // and queued the task, cancelling finds nothing.
        pendingTasks.remove(runnable)?.cancel(false)
    }

    companion object {

        private val scheduler: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { createThread(it) }

        private val pendingTasks: ConcurrentHashMap<Runnable, ScheduledFuture<*>> = ConcurrentHashMap()

        private fun runNow(function: () -> Unit) {
            function()
        }

        private fun runScheduled(runnable: Runnable) {
            pendingTasks.remove(runnable)
            SwingUtilities.invokeLater(runnable)
        }

        /**
         * The daemon flag keeps pending delays from holding the JVM open at exit.
         */
        private fun createThread(runnable: Runnable): Thread {
            return Thread(runnable, "MeterApp-handler").apply {
                isDaemon = true
            }
        }
    }
}
