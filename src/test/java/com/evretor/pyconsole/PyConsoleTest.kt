/*
 * Shows the Python console through its service's Show action, runs a line whose output is 42, then
 * enters an incomplete expression and waits for a line starting with SyntaxError. A second Show
 * must bring back the same window instead of opening another.
 */
package com.evretor.pyconsole

import com.evretor.jsconsole.PyConsoleWindow
import com.evretor.terminal.lines
import com.evretor.terminal.perform
import com.evretor.terminal.run
import com.evretor.terminal.startApp
import com.evretor.terminal.terminalViewIn
import com.evretor.terminal.type
import com.evretor.terminal.enter
import com.evretor.terminal.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PyConsoleTest {

    @Test
    fun showPythonRunsLinesAndReusesItsWindow() {
        val app = startApp()
        val service = app.getService(PyConsole::class.java)
        perform(service, "Show", "Python")
        val view = app.windowManager.findWindowByType(PyConsoleWindow::class.java)!!.terminalViewIn()!!
        view.run("print(6*7)", "42")
        // The broken line is typed and entered in separate steps, and the only check is for the
        // error line that follows.
        view.type("print(6*)")
        view.enter()
        waitUntil { view.lines().any { it.startsWith("SyntaxError:") } }

        perform(service, "Show", "Python")
        assertEquals(1, app.windowManager.findWindows(PyConsoleWindow::class.java).size)
    }
}
