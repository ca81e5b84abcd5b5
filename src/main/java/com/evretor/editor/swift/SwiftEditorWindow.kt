/*
 * Adds Swift syntax colouring and indent settings to the C-family editor. Each highlight setter
 * takes a colour and registers one regex with editorView: Swift keywords, plus the quote and
 * comment patterns shared from CFamilyEditorWindow. The two indent setters store width and type in
 * the inherited indentation properties.
 */
package com.evretor.editor.swift

import android.graphics.Color
import com.evretor.app.util.Build
import com.evretor.editor.util.CFamilyEditorWindow
import com.evretor.editor.util.IndentingEditorWindow
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType

@Build(packages = ["com.evretor.ide", "com.evretor.editor"])
class SwiftEditorWindow : CFamilyEditorWindow() {
    companion object {
        private const val serialVersionUID = 0L
        /**
         * The whole alternation is one group, so the \b anchors in Keywords apply to whichever
         * word matches: "let" is found in "let x" but not inside "letter".
         */
        private val keywords = "(class|deinit|enum|extension|func|import|init|let|protocol|static|struct|subscript" +
            "|typealias|var|break|case|continue|default|do|else|fallthrough|if|in|for|return|switch|where|while" +
            "|as|dynamicType|is|new|super|self|__COLUMN__|__FILE__|__FUNCTION__|__LINE__|precedence|associativity"  +
            "|didSet|willSet|infix|inout|mutating|nonmutating|none|operator|left|right|override|postfix|prefix|unowned|set|get)"
    }

    /**
     * The default colour is opaque ARGB passed as a signed Int; the keyword group is wrapped in
     * word boundaries.
     */
    @Setting(category="Editor.Swift.Highlighting", type= SettingType.COLOR, defaultInt=0xFF0000A1.toInt())
    fun Keywords(color: Int)  {
        editorView.addHighlight("\\b$keywords\\b", color)
    }

    @Setting(category="Editor.Swift.Highlighting", type= SettingType.COLOR, defaultInt=Color.MAGENTA)
    fun Quotes(color: Int)  {
        editorView.addHighlight(singleQuotePattern, color)
    }

    @Setting(category="Editor.Swift.Highlighting", type= SettingType.COLOR, defaultInt=Color.MAGENTA)
    fun DoubleQuotes(color: Int)  {
        editorView.addHighlight(doubleQuotePattern, color)
    }

    @Setting(category="Editor.Swift.Highlighting", type= SettingType.COLOR, defaultInt=Color.MAGENTA)
    fun SingleLineComments(color: Int)  {
        editorView.addHighlight(singleLineCommentPattern, color)
    }

    @Setting(category="Editor.Swift.Highlighting", type= SettingType.COLOR, defaultInt=Color.MAGENTA)
    fun MultiLineComments(color: Int)  {
        editorView.addHighlight(multiLineCommentPattern, color)
    }

    /**
     * This is stored through the inherited setter, but the inherited getter returns a width
     * detected from the file whenever one was found, so this value only applies to files without
     * one.
     */
    @Setting(category="Editor.Swift", defaultInt=4)
    fun Indentation(indentation: Int) { this.indentation = indentation }

    /**
     * The value should be one of the two listed constants; getBaseIndent treats anything other
     * than TYPE_SPACES as tabs.
     */
    @Setting(category="Editor.Swift", defaultString= IndentingEditorWindow.TYPE_SPACES)
    @PossibleValues(values = [IndentingEditorWindow.TYPE_TABS, IndentingEditorWindow.TYPE_SPACES])
    fun IndentationType(type: String) { indentationType = type }
}
