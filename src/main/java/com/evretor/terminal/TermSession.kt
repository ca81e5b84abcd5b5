package com.evretor.terminal

import com.evretor.app.core.AppContext
import java.io.IOException
import java.io.InputStreamReader
import java.util.WeakHashMap

/**
 * A process on a terminal: what is written goes to its input, and its output is read on a thread
 * of its own into the [emulator], which keeps it until a [TerminalView] shows it.
 */
open class TermSession {

    interface OnProcessExitListener {
        fun onProcessExit()
    }

    val emulator = TerminalEmulator(80, 24)
    /** Called on the reading thread after new output reached the [emulator]. */
    @Volatile
    var onUpdate: (() -> Unit)? = null
    private var process: Process? = null
    private var listener: OnProcessExitListener? = null
    @Volatile
    private var finished = false

    /**
     * The listener hears once, on the UI thread, that the process ended, unless the listener was
     * handed on to a newer session in the meantime (a session replaced by another).
     */
    fun setOnProcessExitListener(listener: OnProcessExitListener) {
        this.listener = listener
        synchronized(latest) { latest[listener] = this }
    }

    protected fun start(process: Process) {
        this.process = process
        AppContext.runInBackground {
            val reader = InputStreamReader(process.inputStream, Charsets.UTF_8)
            val buffer = CharArray(4096)
            try {
                reader.use {
                    while (true) {
                        val n = it.read(buffer)
                        if (n < 0) break
                        emulator.append(buffer, 0, n)
                        onUpdate?.invoke()
                    }
                }
            } catch (e: IOException) {
            }
            try {
                process.waitFor()
            } catch (e: InterruptedException) {
            }
            AppContext.runOnUiThread(Runnable {
                val listener = listener ?: return@Runnable
                if (synchronized(latest) { latest[listener] } === this) listener.onProcessExit()
            })
        }
    }

    /**
     * Types the text: it goes to the process's input as it is ("\r" is Enter).
     */
    open fun write(text: String) {
        if (finished) return
        try {
            process?.outputStream?.write(text.toByteArray(Charsets.UTF_8))
            process?.outputStream?.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Ends the process and closes its streams.
     */
    open fun finish() {
        if (finished) return
        finished = true
        val process = process ?: return
        process.destroy()
        // The reading thread gets to the end of the output and closes that stream.
        try {
            process.outputStream.close()
        } catch (e: IOException) {
        }
    }

    companion object {
        /** For each listener, the session it was last given to. */
        private val latest = WeakHashMap<OnProcessExitListener, TermSession>()
    }
}
