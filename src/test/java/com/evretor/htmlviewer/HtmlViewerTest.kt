/*
 * Checks, under Robolectric, that the HTML viewer opens a local page in one window whose back,
 * forward, reload and stop controls act on its WebView, and that the markup editor's View action
 * hands the browser either its file or its unsaved text. Both tests start the app, write temporary
 * files and idle the main looper after each step that posts work, because windows and page loads
 * only appear once the looper has run.
 */
package com.evretor.htmlviewer

import com.evretor.filemanager.find
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.evretor.editor.idle
import com.evretor.editor.openIn
import com.evretor.editor.markup.MarkupEditorWindow
import com.evretor.editor.tempFile
import com.evretor.terminal.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HtmlViewerTest {

    @Test
    fun htmlFileOpensAndBackForwardReloadStopActOnIt() {
        val app = startApp()
        val page = tempFile("index.html", "<html><body>one</body></html>")
        val uri = Uri.fromFile(page)
        // receive returns true when the viewer takes the view intent; the window is looked up only
        // after idle, since it is created through posted work.
        assertTrue(HtmlViewer(app).receive(Intent(Intent.ACTION_VIEW, uri)))
        idle()
        val window = app.windowManager.findWindows(HtmlWindow::class.java).single()
        assertTrue(window.isOpen)
        val view = window.rootView.find<WebView>()!!
        val shadow = shadowOf(view)
        assertEquals(uri.toString(), window.url)

        // The shadow keeps the history that a real view would fill while following a link.
        shadow.pushEntryToHistory(uri.toString())
        // The shadow records no history by itself, so the second entry is pushed by hand, and the
        // successful page-load callbacks let the window update its url.
        window.loadUrl("file:///second.html")
        shadow.pushEntryToHistory("file:///second.html")
        shadow.performSuccessfulPageLoadClientCallbacks()
        window.GoBack()
        assertEquals(uri.toString(), window.url)
        window.GoForward()
        assertEquals("file:///second.html", window.url)
        // Reloads are counted before the call, so the check holds whatever reloads happened
        // earlier.
        val reloads = shadow.reloadInvocations
        window.reload()
        assertEquals(reloads + 1, shadow.reloadInvocations)
        window.Stop()

        // Opening the same page again brings the window forward instead of a second one.
        assertTrue(HtmlViewer(app).receive(Intent(Intent.ACTION_VIEW, Uri.parse("file:///second.html"))))
        // The count stays at 1 even though the intent carries a different URI from the first one.
        assertEquals(1, app.windowManager.findWindows(HtmlWindow::class.java).size)
    }

    @Test
    fun viewInTheMarkupEditorShowsThePageAndItsUnsavedText() {
        val app = startApp()
        val editor = openIn(app, tempFile("page.html", "<p>saved</p>")) as MarkupEditorWindow
        // With the file saved, View loads the file's URI directly (lastLoadedUrl), and the editor
        // window closes while the browser is open.
        editor.View()
        idle()
        val browser = editor.browser!!
        assertTrue(browser.isOpen)
        assertFalse(editor.isOpen)
        val shadow = shadowOf(browser.rootView.find<WebView>()!!)
        assertEquals(editor.uri.toString(), shadow.lastLoadedUrl)

        // After going back to Edit and appending text, View loads the unsaved text as data with
        // the file's URI as base URL, so relative links still resolve against the file.
        browser.Edit()
        editor.text.append("<p>new</p>")
        editor.View()
        assertEquals("<p>saved</p><p>new</p>", shadow.lastLoadDataWithBaseURL.data)
        assertEquals(editor.uri.toString(), shadow.lastLoadDataWithBaseURL.baseUrl)
    }
}
