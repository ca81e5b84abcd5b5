/*
 * A window that hosts a TerminalView backed by a ShellTermSession. init sets the slot and title,
 * reads the display metrics and takes the wake lock. The session and view are built lazily by
 * initTerminal, from open() or onVisible(), and the initialized flag keeps a reopen from building
 * them twice. initTerminal types a startup script into the shell. restart finishes the session and
 * rebuilds it. close asks for confirmation before the base close runs, and onClose finishes the
 * session, clears the flag and releases the lock. The action methods drive the keys bar, pasting
 * and a selection mode that a long click enters.
 */
package com.evretor.terminal

import android.content.ClipboardManager
import android.content.Context
import android.os.PowerManager
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import com.evretor.app.R
import com.evretor.app.core.AppContext
import com.evretor.app.ui.ConfirmationDialog
import com.evretor.app.ui.UIAction
import com.evretor.app.ui.Window
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.applySettings
import java.io.IOException

/**
 * The [TerminalWindow] is a Window that contains a [TerminalView] which
 * is backed by a [ShellTermSession]
 */
open class TerminalWindow : Window(), View.OnClickListener, View.OnLongClickListener,
        TermSession.OnProcessExitListener {

    @Transient
    var terminalView: TerminalView? = null
        private set
    @Transient
    private var shellSession: ShellTermSession? = null
    @Transient
    private var displayMetrics: DisplayMetrics? = null
    /**
     * Set at the end of a successful initTerminal and cleared by onClose, so opening again after a
     * close builds a new session.
     */
    @Transient
    private var initialized: Boolean = false
    /**
     * Partial wake lock, acquired in [init] and released when the window
     * is closed.
     */
    @Transient
    private var wakeLock: PowerManager.WakeLock? = null
    private var ps1: String = "$ "
    /**
     * Kept so that a view created later in initTerminal picks up the chosen state.
     */
    private var keyboardEnabled = true

    override fun init() {
        preferredSlot = "com.evretor.app.slot.bottom"
        title = "Terminal"

        displayMetrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // initTerminal hands these metrics to TerminalView, so init must run before the terminal
        // is built.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val manager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Terminal")
        wakeLock!!.acquire()
    }

    protected open fun initTerminal() {
        try {
            shellSession = ShellTermSession("", AppContext.getShellEnvironment())
            shellSession!!.setOnProcessExitListener(this)
            // Each startup command ends in \r as if typed and entered: set the prompt from ps1,
            // source the environment file under QAMAR_HOME, change to HOME, then clear the screen.
            shellSession!!.write("PS1='$ps1'\r" +
                    "source \${QAMAR_HOME}/etc/environment\r" + "cd \$HOME\r" + "clear\r")
            // The progress bar stays on until onProcessExit hides it.
            enableProgressBar(true)
            terminalView = TerminalView(context, shellSession!!, displayMetrics)
            terminalView!!.setKeyboardEnabled(keyboardEnabled)
            terminalView!!.setOnClickListener(this)
            terminalView!!.setOnLongClickListener(this)
            setContent(terminalView!!)
            // Runs after the view exists so that settings such as setTextSize reach it; before
            // that they do nothing.
            applySettings(context, this)
            initialized = true
        } catch (e: IOException) {
            // When creating the session throws, initialized stays false, so the next open() or
            // onVisible() tries again.
            e.printStackTrace()
        }
    }

    /**
     * Just restart the [TerminalView] and [ShellTermSession].
     */
    fun restart() {
        try {
            // Failures while finishing the old session are only printed, so the rebuild still goes
            // ahead.
            shellSession!!.finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        initTerminal()
    }

    /**
     * Set the color scheme for the containing TerminalView.
     *
     * @param foreColor
     * The color scheme's foreground color
     * @param backColor
     * The color scheme's background color
     */
    fun setColorScheme(foreColor: Int, backColor: Int) {
        // Needs the view, so it must not be called before the terminal has been built.
        terminalView!!.setColorScheme(ColorScheme(foreColor, backColor))
    }

    override fun open() {
        // After onClose clears the flag, opening again builds a fresh session and view.
        if (!initialized) {
            initTerminal()
        }

        super.open()
    }

    /**
     * Open TerminalWindow and type a given command.
     */
    fun open(command: String) {
        open()
        write(command)
    }

    /**
     * Write a command.
     */
    fun write(command: String) {
        // The write is posted through the view to run 500 ms later, and no line ending is added.
        // Callers must include \r if the command should run.
        terminalView!!.postDelayed({ shellSession!!.write(command) }, 500)
    }

    /**
     * Set custom PS1
     */
    fun setPS1(ps1: String) {
        // ps1 is read only by initTerminal, so a new prompt takes effect at the next build or
        // restart.
        this.ps1 = ps1
    }

    fun setKeyboardEnabled(keyboardEnabled: Boolean) {
        this.keyboardEnabled = keyboardEnabled
        if (terminalView != null) terminalView!!.setKeyboardEnabled(keyboardEnabled)
    }

    override fun onVisible() {
        super.onVisible()

        // Builds the terminal when the window becomes visible without open() having built it.
        if (terminalView == null) {
            initTerminal()
        }

        terminalView?.requestFocus()
    }

    override fun onClose() {
        // The session is finished and the flag cleared so a later open starts fresh; an exception
        // while releasing the wake lock is only printed.
        shellSession?.finish()
        initialized = false
        try {
            wakeLock!!.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onPause() {
        // Pause and resume are forwarded only once a view exists.
        terminalView?.onPause()
    }

    override fun onResume() {
        terminalView?.onResume()
    }

    override fun onDestroy() {
        // Every exception during teardown is swallowed.
        try {
            shellSession?.finish()
            initialized = true
            if (isOpen) {
                wakeLock!!.release()
            }
        } catch (e: Exception) {

        }

    }

    /**
     * Hide the progress bar once the shell process exits.
     */
    override fun onProcessExit() {
        enableProgressBar(false)
    }

    @UIAction(icon = R.drawable.ic_add_24dp, priority = 1)
    fun NewTerminal() {
        // Opens a separate window with its own shell session, leaving this one running.
        val window = TerminalWindow()
        window.init(appContext)
        window.open()
    }

    @UIAction(icon = R.drawable.ic_refresh_24dp, priority = 1)
    fun Restart() {
        val confirmationDialog = ConfirmationDialog(appContext)
        confirmationDialog.setMessage("Are you sure you want to restart the terminal")
        // The restart happens only on confirmation; dismissing the dialog keeps the current
        // session.
        confirmationDialog.setOnConfirmedListener { restart() }
        confirmationDialog.open()
    }

    /**
     * Toggle the keys bar
     */
    @UIAction(priority = 2, showAsAction = 9, icon = R.drawable.ic_keyboard_white_24dp)
    fun Keys() {
        toggleWindowBar("Keys")
    }

    /**
     *  Send a tab key to the terminal.
     */
    @UIAction(location = "Keys", priority = 1, icon = R.drawable.ic_keyboard_tab_black_24dp)
    fun Tab() {
        // The tab is written straight to the session without going through the view.
        shellSession!!.write("\t")
    }

    /**
     * Press the control key on the terminal view.
     */
    @UIAction(priority = 1, location = "Keys")
    fun Ctrl(view: View) {
        terminalView!!.pressCtrl()
    }

    override fun close() {
        val dialog = ConfirmationDialog(appContext)
        dialog.setMessage("Are you sure you want to close the terminal.")

        // The base close runs only on confirmation, so dismissing the dialog leaves the terminal
        // open.
        dialog.setOnConfirmedListener { super@TerminalWindow.close() }

        dialog.open()
    }

    /**
     * Send the terminal up arrow keycode.
     */
    @UIAction(priority = 2, location = "Keys", icon = R.drawable.ic_keyboard_arrow_up_black_24dp, pressable = true)
    fun ArrowUp(pressed: Boolean) {
        // true sends key down, and false sends the matching key up built from the same event.
        val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)
        if (pressed)
            terminalView!!.onKeyDown(event.keyCode, event)
        else
            terminalView!!.onKeyUp(event.keyCode, KeyEvent.changeAction(event, KeyEvent.ACTION_UP))
    }

    /**
     * Send the terminal down arrow keycode.
     */
    @UIAction(priority = 3, location = "Keys", icon = R.drawable.ic_keyboard_arrow_down_black_24dp, pressable = true)
    fun ArrowDown(pressed: Boolean) {
        val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        if (pressed)
            terminalView!!.onKeyDown(event.keyCode, event)
        else
            terminalView!!.onKeyUp(event.keyCode, KeyEvent.changeAction(event, KeyEvent.ACTION_UP))

    }

    /**
     * Send the terminal right arrow keycode.
     */
    @UIAction(priority = 5, location = "Keys", icon = R.drawable.ic_keyboard_arrow_right_black_24dp, pressable = true)
    fun ArrowRight(pressed: Boolean) {
        val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
        if (pressed)
            terminalView!!.onKeyDown(event.keyCode, event)
        else
            terminalView!!.onKeyUp(event.keyCode, KeyEvent.changeAction(event, KeyEvent.ACTION_UP))

    }

    /**
     * Send the terminal left arrow keycode.
     */
    @UIAction(priority = 4, location = "Keys", icon = R.drawable.ic_keyboard_arrow_left_black_24dp, pressable = true)
    fun ArrowLeft(pressed: Boolean) {
        val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)
        if (pressed)
            terminalView!!.onKeyDown(event.keyCode, event)
        else
            terminalView!!.onKeyUp(event.keyCode, KeyEvent.changeAction(event, KeyEvent.ACTION_UP))

    }

    override fun onClick(view: View) {
        // action bar mode 2 is the selection mode entered on long click, 1 the main mode
        if (actionBar.mode == 2) {
            // A click in main mode changes nothing; it only leaves selection mode.
            actionBar.mode = 1
        }
    }

    override fun onLongClick(view: View): Boolean {
        // Returning true consumes the long click so it is not also handled as a click.
        actionBar.mode = 2
        return true
    }

    /**
     * Paste a text from clip board and type it.
     */
    @UIAction(category = 2, icon = R.drawable.ic_content_paste_24dp)
    fun Paste() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val primaryClip = clipboard.primaryClip
        // Text is pasted only when the clip holds exactly one item, and newlines become spaces,
        // e.g. "ls\npwd" is written as "ls pwd". Selection mode is left even when nothing is
        // pasted.
        if (primaryClip != null && primaryClip.itemCount == 1) {
            val text = primaryClip.getItemAt(0).coerceToText(context).toString().replace("\n", " ")
            write(text)
        }
        Done()
    }

    /**
     * Leave the selection mode.
     */
    @UIAction(priority = 1, category = 2, icon = R.drawable.ic_done_24dp)
    fun Done() {
        actionBar.mode = 1
    }

    /**
     * Set the terminal text font size (sp).
     */
    @PossibleValues(intValueList = intArrayOf(10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20))
    @Setting(category = "Terminal", defaultInt = 13)
    open fun setTextSize(size: Int) {
        // Before the view exists this does nothing, which is why initTerminal applies settings
        // after creating it.
        terminalView?.setTextSize(size)
    }

    companion object {
        private val serialVersionUID = 1L
    }
}
