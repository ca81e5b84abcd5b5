/*
 * Adds a "JS Console" action under Show that opens the JS console window; it reuses one found
 * through the window manager, or creates and initializes a new one first.
 */
package com.evretor.jsconsole

import com.evretor.app.core.AppContext
import com.evretor.app.core.Service
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build

@Build(packages = ["com.evretor.ide", "com.evretor.ide.web"])
class JSConsole(appContext: AppContext) : Service(appContext) {

    @UIAction(label = "JS Console", location = "Show")
    fun Show() {
        var w = windowManager.findWindowByType(JSConsoleWindow::class.java)
        if (w == null) {
            w = JSConsoleWindow()
            w.init(appContext)
        }
        w.open()
    }
}
