/*
 * Robolectric tests of two console windows, each started on its own. In one, a Console runs
 * commands and shows their output in a ConsoleWindow's terminal view. In the other, a
 * JSConsoleWindow evaluates typed script. Output is checked with waitUntil conditions on the
 * terminal's lines rather than read at once.
 */
package com.evretor.console

import com.evretor.jsconsole.JSConsoleWindow
import com.evretor.terminal.lines
import com.evretor.terminal.run
import com.evretor.terminal.startApp
import com.evretor.terminal.terminalViewIn
import com.evretor.terminal.waitUntil
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConsoleTest {

    @Test
    fun executeRestartAndStop() {
        val app = startApp()
        // The Console service is off in this build: it is started here on its own.
        val console = Console(app)
        console.execute("echo", "it's here")
        val window = app.windowManager.findWindowByExactClass(ConsoleWindow::class.java)!!
        val first = window.terminalViewIn()!!
        waitUntil { first.lines().contains("it's here") }

        // Restart replaces the terminal view with a new one, which must show the same command's
        // output again.
        window.restart()
        val second = window.terminalViewIn()!!
        assertNotSame(first, second)
        waitUntil { second.lines().contains("it's here") }

        console.execute("sleep", "60")
        window.Stop()
        // Stop is called while a long sleep runs. The loop repeats Stop until the toast says the
        // console is not running, the message a Stop gives once nothing runs.
        waitUntil {
            window.Stop()
            ShadowToast.getTextOfLatestToast() == "The console is not running"
        }
    }

    @Test
    fun jsConsoleRunsTypedScript() {
        val app = startApp()
        // JSConsole is off in this build: its window is opened on its own.
        val window = JSConsoleWindow()
        window.init(app)
        window.open()
        window.terminalViewIn()!!.run("print(1+2)", "3")
    }
}
