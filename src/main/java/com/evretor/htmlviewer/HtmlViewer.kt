/*
 * Receives view intents whose path ends in .html or .htm. It either brings forward an HtmlWindow
 * already showing the same uri or creates a new one, loads the uri into it and opens it.
 */
package com.evretor.htmlviewer

import android.content.Intent
import android.widget.Toast
import com.evretor.app.core.AppContext
import com.evretor.app.core.IntentFilter
import com.evretor.app.core.IntentReceiver
import com.evretor.app.core.Service
import com.evretor.app.util.Build

@Build(packages = ["com.evretor.ide", "com.evretor.editor.html", "com.evretor.ide.web"])
class HtmlViewer(appContext: AppContext) : Service(appContext), IntentReceiver {

    @IntentFilter(actions = [Intent.ACTION_VIEW], pattern = ".*?\\.(html|htm)")
    override fun receive(intent: Intent): Boolean {
        // An intent without data is declined with false; every other path returns true.
        val uri = intent.data ?: return false
        for (window in windowManager.findWindows(HtmlWindow::class.java)) {
            // HtmlWindow.uri comes from the page's current url, so a window that has since
            // navigated elsewhere does not count as a match.
            if (window.uri == uri) {
                Toast.makeText(context, "File already open", Toast.LENGTH_LONG).show()
                windowManager.showWindow(window)
                return true
            }
        }
        val htmlWindow = HtmlWindow()
        htmlWindow.init(appContext)
        htmlWindow.loadUri(uri)
        htmlWindow.open()
        return true
    }
}
