/*
 * Sets up an indenting editor for Alif: init adds brace-based indent rules, each color setting
 * registers one highlight pattern on the editor view, and Run sends a build command for the
 * current file to a terminal created on first use.
 */
package com.evretor.editor.alif

import android.graphics.Color
import com.evretor.app.R
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build
import com.evretor.editor.util.IndentingEditorWindow
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType
import com.evretor.terminal.TerminalWindow

@Build(arrayOf("com.evretor.ide", "com.evretor.editor"))
class AlifEditorWindow: IndentingEditorWindow()
{
    /**
     * Not serialized, so after a restore it is null and Run builds a new one.
     */
    @Transient
    private var terminal: TerminalWindow? = null

    companion object {
        private const val serialVersionUID = 0L

        /**
         * An unescaped quote starts the match; it ends at the next unescaped quote on that line,
         * or else runs to the line or input end so an unclosed string is still colored.
         */
        private val DOUBLE_QUOTES =
            "(?<![^\\\\]\\\\)\"([^\n]*?(?<![^\\\\]\\\\)\"|(.*?(\n|\\z)))"
        private val QUOTES = "(?<![^\\\\]\\\\)'(\\\\)?[^\n](?<![^\\\\]\\\\)'"
        private val SINGLE_LINE_COMMENT = "//[^\\n]*(?:\\n|\\Z)"
        private val MULTI_LINE_COMMENT = "/\\*.*?\\*/|/\\*.*"
        private val KEYWORDS = "(?:\u0627\u0646\u0642\u0644|\u0645\u062a\u063a\u064a\u0631|\u0635\u0646\u0641|\u0639\u0627\u0645\u0644|\u062a\u0642\u0633\u064a\u0645|\u0644\u0648|\u0637\u0627\u0644\u0645\u0627)"
    }

    override fun init()
    {
        super.init()
        // Matches a { with no } later on its line, so "if x {" matches and "{ a }" does not.
        addOffsetter(".*?\\{(?![^\\}\\n]*\\})")
        addDeoffsetter("\\}")
    }

    @UIAction(icon = R.drawable.ic_play_arrow_24dp, category = 1)
    fun Run()
    {
        if (terminal == null)
        {
            terminal = TerminalWindow()
            terminal!!.init(appContext)
            terminal!!.setRestorable(false)
        }
        // Each ' becomes '\'' so the path stays one shell argument, e.g. a'b is sent as 'a'\''b';
        // the carriage return submits the line.
        terminal!!.open("alifbuilder '" + file!!.path.replace("'", "'\\''") + "'\r")
    }

    @Setting(category = "Editor.Alif.Highlighting", type = SettingType.COLOR, defaultInt = -16777055)
    fun Keywords(c: Int) = editorView.addHighlight("\\b$KEYWORDS\\b", c)

    @Setting(category = "Editor.Alif.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun Quotes(c: Int) = editorView.addHighlight(QUOTES, c)

    @Setting(category = "Editor.Alif.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun DoubleQuotes(c: Int) = editorView.addHighlight(DOUBLE_QUOTES, c)

    @Setting(category = "Editor.Alif.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun SingleLineComments(c: Int) = editorView.addHighlight(SINGLE_LINE_COMMENT, c)

    @Setting(category = "Editor.Alif.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun MultiLineComments(c: Int) = editorView.addHighlight(MULTI_LINE_COMMENT, c)

    @Setting(category = "Editor.Alif", defaultInt = 4)
    fun Indentation(indentation: Int) = run { this.indentation = indentation }

    @Setting(category = "Editor.Alif", defaultString = "Spaces")
    @PossibleValues(values = arrayOf("Tabs", "Spaces"))
    fun IndentationType(type: String) = run { indentationType = type }
}
