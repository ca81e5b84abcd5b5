/*
 * Opens the console window and runs commands in it. The UI action and both execute overloads first
 * look for an existing ConsoleWindow through the window manager. If none is found, they create and
 * initialize a new one, so at most one console window is reused rather than stacked.
 */
package com.evretor.console

import com.evretor.app.core.AppContext
import com.evretor.app.core.Service
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build
import java.io.File

@Build(packages = [
    "com.evretor.ide",
    "com.evretor.ide.java",
    "com.evretor.terminal",
    "com.evretor.editor.shellscript"])
class Console(appContext: AppContext) : Service(appContext) {
    override val requiredServices: List<Class<*>>
        get() {
            return listOf(ConsoleWindow::class.java)
        }

    @UIAction(label = "Console", location = "Show")
    fun Show() {
        var window : ConsoleWindow? = windowManager.findWindowByExactClass(ConsoleWindow::class.java)
        if (window == null) {
            window = ConsoleWindow()
            window.init(appContext)
        }
        window.open()
    }


    fun execute(vararg command : String) {
        // A null directory makes ConsoleWindow fall back to AppContext.defaultDirectory().
        execute(null, *command)
    }

    fun execute(dir : File?, vararg command : String) {

        var window : ConsoleWindow? = windowManager.findWindowByExactClass(ConsoleWindow::class.java)
        if (window == null) {
            window = ConsoleWindow()
            window.init(appContext)
        }

        // execute comes before open because execute sets the window's terminal view as its
        // content, and open then shows it.
        window.execute(dir, *command)
        window.open()
    }
}
