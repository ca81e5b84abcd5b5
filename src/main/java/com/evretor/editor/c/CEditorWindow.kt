/*
 * Configures highlighting and indentation for C: each color setting registers one regex on the
 * editor view, with literal and comment patterns taken from CFamilyEditorWindow and keywords and
 * preprocessor lines defined here. Every setting method except Macros is open for subclasses to
 * override.
 */
package com.evretor.editor.c

import android.graphics.Color
import com.evretor.app.util.Build
import com.evretor.editor.util.CFamilyEditorWindow
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType

@Build(arrayOf("com.evretor.ide", "com.evretor.editor", "com.evretor.editor.cpp"))
open class CEditorWindow: CFamilyEditorWindow()
{
    companion object {
        private const val serialVersionUID = 0L

        /**
         * Runs from a # to the end of its line, newline included, or to the end of input on the
         * last line.
         */
        private val macros = "#.*?(\\n|\\z)"

        /**
         * Holds no word boundaries itself; Keywords wraps it in \b so words such as "intern" or
         * "format" are not partly colored.
         */
        val keywords =
            "(?:auto|break|case|char|const|continue|default|do|double|else|enum|extern|" +
            "float|for|goto|if|int|long|register|return|short|signed|sizeof|static|struct|" +
            "switch|typedef|union|unsigned|void|volatile|while|true|false)"
    }

    @Setting(category = "Editor.C.Highlighting", type = SettingType.COLOR, defaultInt = -16777055)
    open fun Keywords(c: Int) = editorView.addHighlight("\\b$keywords\\b", c)

    @Setting(category = "Editor.C.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    open fun Quotes(c: Int) = editorView.addHighlight(CFamilyEditorWindow.singleQuotePattern, c)

    @Setting(category = "Editor.C.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    open fun DoubleQuotes(c: Int) = editorView.addHighlight(CFamilyEditorWindow.doubleQuotePattern, c)

    @Setting(category = "Editor.C.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    open fun SingleLineComments(c: Int) = editorView.addHighlight(CFamilyEditorWindow.singleLineCommentPattern, c)

    @Setting(category = "Editor.C.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    open fun MultiLineComments(c: Int) = editorView.addHighlight(CFamilyEditorWindow.multiLineCommentPattern, c)

    @Setting(category = "Editor.C.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun Macros(c: Int) = editorView.addHighlight(macros, c)

    /**
     * Only assigns the inherited field; run just lets the assignment serve as an expression body.
     */
    @Setting(category = "Editor.C", defaultInt = 4)
    open fun Indentation(indentation: Int) = run { this.indentation = indentation }

    @Setting(category = "Editor.C", defaultString = "Spaces")
    @PossibleValues(values = arrayOf("Tabs", "Spaces"))
    open fun IndentationType(type: String) = run { indentationType = type }
}
