/*
 * Drives a terminal window end to end under Robolectric. Each test starts the app and opens a
 * terminal through the Terminal service's Show ▸ Terminal action. It then types into the window's
 * TerminalView and waits on the emulator's lines for the shell's output. Window commands are
 * called directly, and any dialog they raise is answered with confirm().
 */
package com.evretor.terminal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Paint
import android.util.TypedValue
import android.widget.EditText
import com.evretor.app.R
import com.evretor.app.core.AppContext
import com.evretor.editor.shellscript.ShellScriptEditorWindow
import com.evretor.settings.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TerminalWindowTest {

    /**
     * Runs the service's Show ▸ Terminal action, then looks up the window it opened; the !! fails
     * the test if no TerminalWindow appeared.
     */
    private fun showTerminal(app: AppContext): TerminalWindow {
        perform(app.getService(Terminal::class.java), "Show", "Terminal")
        return app.windowManager.findWindowByType(TerminalWindow::class.java)!!
    }

    @Test
    fun typedLinesTabCtrlArrowsAndPasteReachTheShell() {
        val app = startApp()
        val window = showTerminal(app)
        val view = window.terminalView!!
        view.run("echo hello", "hello")

        File(AppContext.defaultDirectory(), "tabtarget.txt").writeText("tab completed\n")
        view.type("cat tabt")
        // Tab must complete "tabt" to tabtarget.txt, so the empty run that follows only presses
        // Enter and the file's text appears.
        window.Tab()
        view.run("", "tab completed")

        // The process that prints "started" is the one Ctrl-C must stop (exec), so no race with a fork.
        view.run("sh -c 'echo started; exec sleep 60'", "started")
        // Ctrl followed by "c" must interrupt the sleep, which the exec made the shell's direct
        // child, and bring back a bare "$" prompt as the last non-empty line.
        window.Ctrl(view)
        view.type("c")
        waitUntil { view.lines().last { it.isNotEmpty() } == "$" }
        view.run("echo after", "after")

        // Together the two ArrowUp calls must leave "echo after" on the command line, so Enter
        // prints "after" a second time, hence times = 2.
        window.ArrowUp(true)
        window.ArrowUp(false)
        view.run("", "after", times = 2)

        view.type("echo ab")
        // The cursor must end up left of "b", so the typed "X" turns the command into "echo aXb".
        window.ArrowLeft(true)
        view.run("X", "aXb")

        val clipboard = app.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("", "echo pas\nted"))
        view.performLongClick()
        window.Paste()
        // The clip holds a newline, yet the echoed line reads "echo pas ted", so the paste must
        // arrive as one line with the newline turned into a space rather than running early.
        waitUntil { view.lines().any { it.endsWith("echo pas ted") } }
        view.run("", "pas ted")
    }

    @Test
    fun restartNewTerminalAndCloseAskFirst() {
        val app = startApp()
        val window = showTerminal(app)
        val first = window.terminalView!!
        // Restart asks first: the view is unchanged until the dialog is confirmed, and only then
        // is a new TerminalView put in its place.
        window.Restart()
        assertTrue(window.terminalView === first)
        confirm()
        assertNotSame(first, window.terminalView)
        window.terminalView!!.run("echo restarted", "restarted")

        window.NewTerminal()
        // single() fails unless NewTerminal opened exactly one other TerminalWindow.
        val second = app.windowManager.findWindows(TerminalWindow::class.java).single { it !== window }
        second.terminalView!!.run("echo second", "second")

        // close() asks first as well, so the window stays open until confirm().
        window.close()
        assertTrue(window.isOpen)
        confirm()
        assertFalse(window.isOpen)
    }

    @Test
    fun newShellScriptIsSavedAndOpenedInTheShellEditor() {
        val app = startApp()
        // New ▸ Shell ▸ Script is off in this build: it is run from its service.
        app.getService(Terminal::class.java).NewShellScript()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The nanoTime suffix keeps the name unused by files left over from earlier runs.
        val name = "script${System.nanoTime()}.sh"
        dialog.findViewById<EditText>(R.id.file_name)!!.setText(name)
        confirm()
        val editor = app.windowManager.findWindowByType(ShellScriptEditorWindow::class.java)!!
        val file = editor.file!!
        assertEquals(name, file.name)
        assertTrue(file.canExecute())
        assertEquals("#!/system/bin/sh\n\necho Hello, World!\n", file.readText())
    }

    @Test
    fun textSizeSettingSizesTheTerminalText() {
        val app = startApp()
        val view = showTerminal(app).terminalView!!
        // paint is private to TerminalView, so it is read by reflection.
        val paint = TerminalView::class.java.getDeclaredField("paint").apply { isAccessible = true }
        fun px(sp: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), app.context.resources.displayMetrics)
        assertEquals(px(13), (paint.get(view) as Paint).textSize)
        // The new size must reach the paint of the view that is already shown, with no new view
        // being made.
        app.getService(SettingsManager::class.java).setValue("Terminal.setTextSize", 20)
        assertEquals(px(20), (paint.get(view) as Paint).textSize)
    }
}
