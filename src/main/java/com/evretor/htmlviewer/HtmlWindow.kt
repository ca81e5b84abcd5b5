/*
 * Hosts an HtmlView that shows urls, files or raw html, optionally linked to an EditorWindow whose
 * text it previews. HtmlView callbacks drive the action bar: while loading, Stop shows and Reload
 * hides; once loaded, this flips and Go Back/Go Forward follow the view's history. Serialization
 * keeps the view state in a bundle plus backupUrl, and passes the editor through with its browser
 * link cleared. While the linked editor has unsaved changes, navigation is refused, titles get a
 * star and reload renders the editor text.
 */
package com.evretor.htmlviewer

import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.evretor.app.R
import com.evretor.app.ui.UIAction
import com.evretor.app.ui.Window
import com.evretor.app.util.showToast
import com.evretor.editor.Editor
import com.evretor.editor.EditorWindow
import com.evretor.editor.markup.MarkupEditorWindow
import com.evretor.filemanager.readText
import java.io.File
import java.io.IOException

open class HtmlWindow : Window(), HtmlView.OnPageLoadedListener, HtmlView.OnPageLoadingListener, HtmlView.OnShouldOverrideUrlLoadingListener, HtmlView.OnTitleReceivedListener {

    @Transient
    private lateinit var htmlView: HtmlView

    /**
     * Fallback url while htmlView is not initialized; onSerialize fills it in.
     */
    var backupUrl: String? = null

    var editor: EditorWindow? = null

    val url: String?
        get() = if (::htmlView.isInitialized) htmlView.getUrl() else backupUrl

    val uri: Uri?
        get() = url?.let { Uri.parse(it) }

    private var isRestorable = true

    override fun setRestorable(isRestorable: Boolean) {
        this.isRestorable = isRestorable
    }

    /**
     * Windows showing a content-scheme uri are never restorable, whatever the flag says.
     */
    override fun isRestorable(): Boolean {
        val uri = uri
        return isRestorable && uri?.scheme != "content"
    }

    override fun init() {
        actionBar.hideActionByLabel("Stop")
        actionBar.hideActionByLabel("Go Back")
        actionBar.hideActionByLabel("Go Forward")

        if (title.isEmpty())
            title = "Html Viewer"
        htmlView = HtmlView(context)
        htmlView.setOnTitleReceivedListener(this)
        htmlView.setOnPageLoadingListener(this)
        htmlView.setOnPageLoadedListener(this)
        htmlView.setOnShouldOverrideUrlLoadingListener(this)
        setContent(htmlView)

        // Saved view state is restored when present; otherwise reload() is called.
        val bundle = restoreBundle()
        if (bundle != null)
            htmlView.restoreViewState(bundle)
        else
            reload()

        // A linked editor is restored and its text rendered with the editor's uri as base url.
        // This replaces whatever the previous step loaded.
        if (editor != null) {
            editor!!.restore(appContext)
            val text = editor!!.text.toString()
            loadText(text, editor!!.uri.toString())
        }
    }

    public override fun onSerialize() {
        val bundle = Bundle()
        htmlView.saveViewState(bundle)
        saveBundle(bundle)
        // The url is copied so that url still answers after the view is gone.
        backupUrl = url
        if (editor != null && editor!!.isInitialized) {
            // The editor's browser link is cleared while it serializes and set again afterwards.
            if (editor is MarkupEditorWindow)
                (editor as MarkupEditorWindow).browser = null
            editor!!.onSerialize()
            if (editor is MarkupEditorWindow)
                (editor as MarkupEditorWindow).browser = this
        }
    }

    override fun onDeserialize() {
        if (editor != null) {
            if (editor is MarkupEditorWindow)
                (editor as MarkupEditorWindow).browser = null
            editor!!.onDeserialize()
            if (editor is MarkupEditorWindow)
                (editor as MarkupEditorWindow).browser = this
        }
    }

    fun loadUri(uri: Uri) {
        val url = uri.toString()
        htmlView.loadPage(url)
    }

    fun loadUrl(url: String) {
        htmlView.loadPage(url)
    }

    fun loadFile(file: File?) {
        loadUrl("file://" + file!!.absolutePath)
    }

    fun loadFile(file: File, baseUrl: String) {
        try {
            // A read failure is only printed and nothing is loaded.
            loadText(readText(file), baseUrl)
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    fun loadText(htmlText: String) {
        htmlView.loadPage("data:text/html;charset=UTF-8,$htmlText")
    }

    fun loadText(htmlText: String, baseUrl: String) {
        htmlView.loadHtml(baseUrl, htmlText, "text/html", null, baseUrl)
    }

    fun open(url: String) {
        loadUrl(url)
        open()
    }

    fun open(file: File) {
        loadFile(file)
        open()
    }

    override fun onTitleReceived(title: String) {
        // The star marks unsaved editor changes, for example "Page" becomes "*Page".
        this.title = if (editor != null && editor!!.isModified) "*$title" else title
    }

    override fun onPageLoading(url: String) {
        enableProgressBar(true)
        actionBar.showActionByLabel("Stop")
        actionBar.hideActionByLabel("Reload")
    }

    override fun onPageLoaded(url: String) {
        enableProgressBar(false)
        actionBar.hideActionByLabel("Stop")
        actionBar.showActionByLabel("Reload")

        if (htmlView.canNavigateBack())
            actionBar.showActionByLabel("Go Back")
        else
            actionBar.hideActionByLabel("Go Back")
        if (htmlView.canNavigateForward())
            actionBar.showActionByLabel("Go Forward")
        else
            actionBar.hideActionByLabel("Go Forward")
    }

    override fun onShouldOverrideUrlLoading(url: String): Boolean {
        // Returns true after a toast when the editor has unsaved changes or the current page has a
        // content scheme; otherwise returns false.
        if (editor != null && editor!!.isModified) {
            showToast(context, "Save your changes first")
            return true
        }
        val uri = uri
        if (uri?.scheme == "content") {
            showToast(context, "Open the file inside the app to open this url")
            return true
        }
        return false
    }

    @UIAction(icon = R.drawable.ic_arrow_back_24dp, priority = 10, showAsAction = 1)
    fun GoBack() {
        if (editor != null && editor!!.isModified) {
            Toast.makeText(context, "Save your changes first", Toast.LENGTH_LONG).show()
            return
        }
        htmlView.navigateBack()
    }

    @UIAction(icon = R.drawable.ic_arrow_forward_24dp, priority = 9, showAsAction = 2)
    fun GoForward() {
        if (editor != null && editor!!.isModified) {
            Toast.makeText(context, "Save your changes first", Toast.LENGTH_LONG).show()
            return
        }
        htmlView.navigateForward()
    }

    @UIAction(icon = R.drawable.ic_edit_24dp, priority = 10, showAsAction = 1)
    @Throws(Throwable::class)
    fun Edit() {
        // The first Edit reuses the window that Editor.findWindow returns for this url, or creates
        // a new EditorWindow. It then points that editor at this uri and caches it, so later calls
        // skip this setup. A null url throws.
        if (editor == null) {
            val window = Editor.findWindow(url!!)
            editor = window ?: EditorWindow()
            editor!!.init(appContext)
            editor!!.uri = uri
            if (editor is MarkupEditorWindow)
                (editor as MarkupEditorWindow).browser = this
        }
        // This viewer's place goes to the editor window.
        windowManager.replaceWindow(this, editor!!)
    }

    @UIAction(label = "Reload", icon = R.drawable.ic_refresh_24dp, showAsAction = 3)
    fun reload() {
        // With unsaved editor text, that text is rendered against the current url instead of
        // reloading the page.
        if (editor != null && editor!!.isModified) {
            val text = editor!!.text.toString()
            loadText(text, url!!)
            return
        }
        htmlView.reloadPage()
    }

    @UIAction(icon = R.drawable.ic_stop_24dp, showAsAction = 3)
    fun Stop() {
        htmlView.stopPageLoading()
    }
	
	companion object {
        private const val serialVersionUID: Long = 6;
	}
}
