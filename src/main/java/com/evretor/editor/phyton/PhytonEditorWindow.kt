/*
 * Adds Python highlighting and indentation settings on top of CFamilyEditorWindow. Each colour
 * method registers one regex with editorView: keywords, "#" comments, single-quoted, double-quoted
 * and '''-quoted strings. Double quotes reuse the shared pattern, while the others are defined
 * here. MultiLineComments registers nothing.
 */
package com.evretor.editor.phyton

import android.graphics.Color
import com.evretor.app.util.Build
import com.evretor.editor.util.CFamilyEditorWindow
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType

@Build(packages = ["com.evretor.ide", "com.evretor.editor"])
class PhytonEditorWindow : CFamilyEditorWindow() {
    companion object {
        /**
         * Used only inside "\b...\b" in Keywords, so "if" inside "diff" is not coloured.
         */
        private const val keywordPattern = "(and|as|assert|break|class|continue|def|del|elif|else|except|exec|finally|for|from|global|if|import|in|is|lambda|not|or|pass|print|raise|return|try|while|with|yield|True|False|None|strings|numbers|floats|lists|dicts)"
        /**
         * Runs lazily from "#" to the first newline or end of input, and includes the newline in
         * the match.
         */
        private const val hashCommentPattern = "#.*?(\\n|\\z)"
        /**
         * A single-quoted string of any length, as doubleQuotePattern with ' for ".
         */
        private const val singleQuoteStringPattern = "(?<![^\\\\]\\\\)'(.*?(?<![^\\\\]\\\\)'|(.*?(\n|\\z)))"
        /**
         * Only ''' is covered, not """. "(?s)" inside the group lets the body span lines, and an
         * unclosed ''' is coloured to the end of the text.
         */
        val TRIPLE_QUOTES = "(?<![^\\\\]\\\\)'''((?s).*?(?<![^\\\\]\\\\)'''|(.*\\z))"
        private const val serialVersionUID: Long = 0
    }
    @Setting(
            defaultInt = -16777055,
            category = "Editor.Phyton.Highlighting",
            type = SettingType.COLOR
    )
    fun Keywords(color: Int) {
        editorView.addHighlight("\\b$keywordPattern\\b", color)
    }

    @Setting(
            defaultInt = Color.MAGENTA,
            category = "Editor.Phyton.Highlighting",
            type = SettingType.COLOR
    )
    fun SingleLineComments(color: Int) {
        editorView.addHighlight(hashCommentPattern, color)
    }

    @Setting(
            defaultInt = Color.MAGENTA,
            category = "Editor.Phyton.Highlighting",
            type = SettingType.COLOR
    )
    fun Quotes(color: Int) {
        editorView.addHighlight(singleQuoteStringPattern, color)
    }

    @Setting(
            defaultInt = Color.MAGENTA,
            category = "Editor.Phyton.Highlighting",
            type = SettingType.COLOR
    )
    fun DoubleQuotes(color: Int) {
        editorView.addHighlight(CFamilyEditorWindow.doubleQuotePattern, color)
    }

    @Setting(
            defaultInt = Color.MAGENTA,
            category = "Editor.Phyton.Highlighting",
            type = SettingType.COLOR
    )
    /**
     * Registered separately from Quotes, so a ''' run also matches the single-quote pattern.
     */
    fun TripleQuotes(color: Int) {
        editorView.addHighlight(TRIPLE_QUOTES, color)
    }
    @Setting(defaultInt = 4, category = "Editor.Phyton")
    fun Indentation(indentation: Int) {
        this.indentation = indentation
    }
    @PossibleValues(values = ["Tabs", "Spaces"])
    @Setting(defaultString = "Spaces", category = "Editor.Phyton")
    fun IndentationType(type: String) {
        indentationType = type
    }

    fun MultiLineComments(color: Int) {
        // Multi-line comments are not highlighted here.
    }
}
