package com.evretor.pyconsole

import com.evretor.app.core.AppContext
import com.evretor.app.core.Service
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build
import com.evretor.jsconsole.PyConsoleWindow

/**
 * This build's own service: it opens the Python console, reusing the one already open.
 */
@Build(packages = ["com.evretor.pyconsole"])
class PyConsole(appContext: AppContext) : Service(appContext) {

    @UIAction(location = "Show", label = "Python")
    fun Show() {
        var window = windowManager.findWindowByType(PyConsoleWindow::class.java)
        if (window == null) {
            window = PyConsoleWindow()
            window.init(appContext)
        }
        window.open()
    }
}
