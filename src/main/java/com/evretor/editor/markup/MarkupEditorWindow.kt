/*
 * Sets up an HTML/XML editor window with indentation rules, colour highlighting and a browser
 * preview. Tags that open push indentation, closing and self-closing tags pull it back, and void
 * elements are registered as neutral. Each colour setting registers one regex with editorView.
 * View creates or reuses an HtmlWindow, puts it in place of this window, and feeds it the unsaved
 * text or the file URI. Both serialize hooks clear the preview's editor back-reference during its
 * own call and then restore it.
 */
package com.evretor.editor.markup

import android.graphics.Color
import com.evretor.app.R
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build
import com.evretor.editor.util.IndentingEditorWindow
import com.evretor.htmlviewer.HtmlWindow
import com.evretor.settings.Setting
import com.evretor.settings.SettingType

@Build(packages = ["com.evretor.ide", "com.evretor.ide.java", "com.evretor.editor", "com.evretor.editor.html"])
class MarkupEditorWindow : IndentingEditorWindow() {
    companion object {
        /**
         * Matches the tag name after "<" or "</" up to ">" or whitespace, so in "<div class=x>"
         * only "div" is coloured.
         */
        private const val tagPattern = "(?<=\\</?)\\s*.+?(?=\\>|\\s)"
        /**
         * Matches the run of non-space characters that comes before optional spaces and "=", e.g.
         * "href" in "<a href=".
         */
        private const val attributePattern = "\\S+(?=\\s*\\=)"
        /**
         * The closing quote is optional, so an unterminated value is coloured up to the line end.
         */
        private const val valuePattern = "(?:\"[^\\n\"]*+\"?)"
        /**
         * "(?s)" lets "." cross newlines, so a closed comment spans lines; the second alternative
         * colours an unclosed "<!--" through the end of the text.
         */
        private const val commentPattern = "(?s)(\\<\\!--.*?(--\\>))|(\\<\\!--.*)"
        private const val voidElements = "!DOCTYPE|area|base|br|col|embed|hr|img|input|link|meta|param|source|track|wbr"
        private const val serialVersionUID: Long = 2
    }
    /**
     * Preview window, null until View first runs.
     */
    var browser: HtmlWindow? = null

    override fun init() {
        super.init()
        // Fixed to spaces; this class has no setting that changes it.
        indentationType = "Spaces"
        // Void tags such as "<br>" or "<img src=x/>" also match the "<(?!/)" offsetter below; this
        // rule registers them as neutral.
        addNeutral("<(?:$voidElements)[^\n>]*/?>")
        addOffsetter("<(?!/)")
        addDeoffsetter("</.*?>")
        addDeoffsetter("/>")
    }

    /**
     * The preview is serialized only if it was initialized, and before super.
     */
    override fun onSerialize() {
        browser?.let{
            if(it.isInitialized) {
                it.editor = null
                it.onSerialize()
                it.editor = this
            }
        }
        super.onSerialize()
    }

    /**
     * Runs after super, and restores the preview whether or not it was initialized.
     */
    override fun onDeserialize() {
        super.onDeserialize()
        browser?.let{
            it.editor = null
            it.onDeserialize()
            it.editor = this
        }
    }
    @UIAction(icon = R.drawable.ic_visibility_24dp, category = 1, priority = 10)
    fun View() {
        val browser = this.browser
        if(browser == null) {
            this.browser = HtmlWindow()
            this.browser!!.apply {
                init(this@MarkupEditorWindow.appContext)
                editor = this@MarkupEditorWindow
            }
        } else if(!browser.isInitialized) {
            browser.restore(appContext)
        }
        windowManager.replaceWindow(this, this.browser!!)
        if(isModified) {
            this.browser!!.loadText(text.toString(), uri.toString())
        } else {
            this.browser!!.loadUri(uri!!)
        }
    }

    @Setting(defaultInt = 4, category = "Editor.Html/Xml")
    fun Indentation(indentation: Int) {
        this.indentation = indentation
    }

    @Setting(
            defaultInt = -16777055,
            category = "Editor.Html/Xml.Highlighting",
            type = SettingType.COLOR
    )
    fun Elements(color: Int) {
        editorView.addHighlight(tagPattern, color)
    }

    @Setting(
            defaultInt = Color.RED,
            category = "Editor.Html/Xml.Highlighting",
            type = SettingType.COLOR
    )
    fun Attributes(color: Int) {
        editorView.addHighlight(attributePattern, color)
    }

    @Setting(
            defaultInt = Color.MAGENTA,
            category = "Editor.Html/Xml.Highlighting",
            type = SettingType.COLOR
    )
    fun Values(color: Int) {
        editorView.addHighlight(valuePattern, color)
    }

    @Setting(
            defaultInt = Color.MAGENTA,
            category = "Editor.Html/Xml.Highlighting",
            type = SettingType.COLOR
    )
    fun Comments(color: Int) {
        editorView.addHighlight(commentPattern, color)
    }
}
