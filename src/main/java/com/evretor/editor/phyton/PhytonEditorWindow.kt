package com.evretor.editor.phyton

import com.evretor.app.util.Build
import com.evretor.editor.util.CFamilyEditorWindow
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType

@Build(a = ["com.evretor.ide", "com.evretor.editor"])
class PhytonEditorWindow : CFamilyEditorWindow() {
    companion object {
        /**
         * Applied with `\b` on both sides, so `is` inside `this` stays plain.
         */
        private const val keywordPattern = "(and|as|assert|break|class|continue|def|del|elif|else|except|exec|finally|for|from|global|if|import|in|is|lambda|not|or|pass|print|raise|return|try|while|with|yield|True|False|None|strings|numbers|floats|lists|dicts)"
        /**
         * A comment runs from `#` to the newline or to the end of the text.
         */
        private const val singleLineCommentPattern2= "#.*?(\\n|\\z)"
        /**
         * A `'''` preceded by one backslash is escaped, but one preceded by `\\` is not. An
         * unclosed `'''` highlights to the end of the text. Only the single-quote form is matched.
         */
        val TRIPLE_QUOTES = "(?<![^\\\\]\\\\)'''((?s).*?(?<![^\\\\]\\\\)'''|(.*\\z))"
        private const val serialVersionUID: Long = 0
    }
    @Setting(
            e = -16777055,
            c = "Editor.Phyton.Highlighting",
            d = SettingType.COLOR
    )
    fun Keywords(color: Int) {
        editorView.highlight("\\b$keywordPattern\\b", color)
    }

    @Setting(
            e = -65281,
            c = "Editor.Phyton.Highlighting",
            d = SettingType.COLOR
    )
    fun SingleLineComments(color: Int) {
        editorView.highlight(singleLineCommentPattern2, color)
    }

    @Setting(
            e = -65281,
            c = "Editor.Phyton.Highlighting",
            d = SettingType.COLOR
    )
    fun Quotes(color: Int) {
        editorView.highlight(CFamilyEditorWindow.singleQuotePattern, color)
    }

    @Setting(
            e = -65281,
            c = "Editor.Phyton.Highlighting",
            d = SettingType.COLOR
    )
    fun DoubleQuotes(color: Int) {
        editorView.highlight(CFamilyEditorWindow.doubleQuotePattern, color)
    }

    @Setting(
            e = -65281,
            c = "Editor.Phyton.Highlighting",
            d = SettingType.COLOR
    )
    fun TripleQuotes(color: Int) {
        editorView.highlight(TRIPLE_QUOTES, color)
    }
    @Setting(e = 4, c = "Editor.Phyton")
    fun Indentation(indentation: Int) {
        setIndentation(indentation)
    }
    @PossibleValues(d = ["Tabs", "Spaces"])
    @Setting(i = "Spaces", c = "Editor.Phyton")
    fun IndentationType(type: String) {
        setIndentationType(type)
    }

    fun MultiLineComments(color: Int) {
        // Multi-line comments are not highlighted here.
    }
}
