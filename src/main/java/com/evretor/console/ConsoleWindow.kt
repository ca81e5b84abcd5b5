/*
 * Hosts a terminal view attached to a shell session that runs one command at a time. execute
 * finishes any running session and starts a new ShellTermSession. It writes a single exec
 * consolerun line into that session with the quoted directory and arguments, then swaps in a fresh
 * TerminalView and sets running. When the process exits, onProcessExit hides the progress bar and
 * clears running, which Stop checks. dir and command are not transient, so restart can rerun the
 * last command. The view, session, metrics and running flag are transient and are rebuilt by init
 * and execute.
 */
package com.evretor.console

import android.content.Context
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.Toast
import com.evretor.app.R
import com.evretor.app.core.AppContext
import com.evretor.app.ui.ConfirmationDialog
import com.evretor.app.ui.UIAction
import com.evretor.app.ui.Window
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.applySettings
import com.evretor.terminal.ColorScheme
import com.evretor.terminal.ShellTermSession
import com.evretor.terminal.TermSession
import com.evretor.terminal.TerminalView
import java.io.File
import java.io.IOException

open class ConsoleWindow : Window(), TermSession.OnProcessExitListener {
    @Transient private var terminalView: TerminalView? = null
    @Transient private var session: ShellTermSession? = null
    @Transient	private var metrics: DisplayMetrics? = null
    private var command: Array<out String>? = null
    @Transient private var running : Boolean = false
    private var dir: File? = null
    override fun init() {
        preferredSlot = "com.evretor.app.slot.bottom"
        title = "Console"
        // The metrics are filled once here and later passed to every TerminalView that execute
        // builds, so init must run before execute.
        metrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(metrics)
    }

    fun execute(vararg command : String) {
        execute(null, *command)
    }

    fun execute(dir: File?, vararg command : String) {
        // The old session is finished before the session field is overwritten.
        if (running) session?.finish()
        try {
            val session = ShellTermSession("", AppContext.getShellEnvironment())
            this.session = session
            // Registering this window makes onProcessExit reset running and the progress bar when
            // the command ends.
            session.setOnProcessExitListener(this)
            // Command line for consolerun: working directory followed by the arguments
            val sb = StringBuilder()
            if (dir == null)
                sb.append(shellQuote(AppContext.defaultDirectory().toString()))
            else
                sb.append(shellQuote(dir.path))

            sb.append(' ')
            for (c in command) {
                sb.append(shellQuote(c))
                sb.append(' ')
            }

            // This drops the space after the last argument. For example, dir /sdcard with command
            // ls, -l builds '/sdcard' 'ls' '-l' with a trailing space, which is trimmed here.
            sb.deleteCharAt(sb.length - 1)
            // The trailing carriage return submits the line. exec replaces the shell with
            // consolerun, so the session's process exit signals that the command finished.
            session.write("exec consolerun $sb\r")

            enableProgressBar(true)

            val terminalView = TerminalView(context, session, metrics)
            this.terminalView = terminalView
            terminalView.setColorScheme(ColorScheme(Color.BLACK, Color.WHITE))
            setContent(terminalView)

            // Settings such as text size are reapplied, because each execution creates a new
            // TerminalView.
            applySettings(context, this)
            // running, dir and command are updated only after every step succeeds. On an
            // IOException they keep their previous values.
            running = true

            this.dir = dir
            this.command = command

        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onVisible() {
        super.onVisible()
        if (terminalView != null) terminalView!!.requestFocus()
    }

    companion object {
        private const val serialVersionUID: Long = 1L

        /**
         * Each embedded single quote becomes '\'' (close the quote, add an escaped quote, reopen).
         * For example, it's becomes 'it'\''s'.
         */
        private fun shellQuote(s: String): String {
            return "'" + s.replace("'", "'\\''") + "'"
        }
    }

    override fun onClose() {
        if (session != null) session?.finish()
    }

    override fun onPause() {
        terminalView?.onPause()
    }

    override fun onResume() {
        terminalView?.onResume()
    }

    override fun onDestroy() {
        try {
            // If no command was ever executed, the resulting NullPointerException is caught and
            // printed.
            session!!.finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onProcessExit() {
        enableProgressBar(false)
        running = false;
    }

    @UIAction(icon = R.drawable.refresh, label = "Restart")
    fun restart() {
        // This does nothing until a command has been executed successfully at least once.
        command?.let { execute(dir, *it) }
    }

    @UIAction(icon = R.drawable.stop_white)
    fun Stop() {
        if (!running) {
            Toast.makeText(context, "The console is not running", Toast.LENGTH_LONG).show()
        } else {
            session!!.finish()
        }
    }

    /**
     * The window only really closes through super.close, once the user confirms.
     */
    override fun close() {
        val dialog = ConfirmationDialog(appContext)
        dialog.setMessage("Are you sure you want to close the console.")
        dialog.setOnConfirmedListener {
            super.close()
        }
        dialog.open()
    }


    /**
     * The default is 15 and values range from 10 to 20. Before any command has run there is no
     * terminal view, so the call has no effect.
     */
    @Setting(category = "Console", defaultInt = 15)
    @PossibleValues(intValueList = intArrayOf(10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20))
    fun setTextSize(size: Int) {
        terminalView?.setTextSize(size)
    }


}
