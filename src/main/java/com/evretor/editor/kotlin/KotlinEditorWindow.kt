/*
 * Editor window for Kotlin source on top of the C-family editor, adding settings for the colours
 * of keyword, quote and comment highlights and for indentation width and style. Unlike the
 * JavaScript window, it sets no analyser and overrides no run method, so it only shapes how text
 * is coloured and indented.
 */
package com.evretor.editor.kotlin

import android.graphics.Color
import com.evretor.app.util.Build
import com.evretor.editor.util.CFamilyEditorWindow
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType

@Build(packages = ["com.evretor.ide","com.evretor.ide.java","com.evretor.editor"])
class KotlinEditorWindow : CFamilyEditorWindow() {

    companion object {
        private val serialVersionUID = 0L

        /**
         * Because Keywords puts \b on both sides, only whole words match: "in" is not coloured
         * inside "interface", but "interface" itself is, once the alternation moves on to it.
         */
        private val keywords = "(?:" + "package" +
                "|as" +
                "|typealias" +
                "|class" +
                "|this" +
                "|super" +
                "|val" +
                "|var" +
                "|fun" +
                "|for" +
                "|null" +
                "|true" +
                "|false" +
                "|is" +
                "|in" +
                "|throw" +
                "|return" +
                "|break" +
                "|continue" +
                "|object" +
                "|if" +
                "|try" +
                "|else" +
                "|while" +
                "|do" +
                "|when" +
                "|interface" +
                "|typeof" +
                ')'
    }

    @Setting(category = "Editor.Kotlin.Highlighting", type = SettingType.COLOR, defaultInt = -0xffff5f)
    fun Keywords(color: Int) {
        // The pattern is \b(?:package|as|...)\b, so a word such as "value" stays uncoloured
        // because \b fails after "val".
        editorView.addHighlight("\\b${keywords}\\b", color)
    }

    @Setting(category = "Editor.Kotlin.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun Quotes(color: Int) {
        editorView.addHighlight(CFamilyEditorWindow.singleQuotePattern, color)
    }

    @Setting(category = "Editor.Kotlin.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun DoubleQuotes(color: Int) {
        editorView.addHighlight(CFamilyEditorWindow.doubleQuotePattern, color)
    }

    @Setting(category = "Editor.Kotlin.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun SingleLineComments(color: Int) {
        editorView.addHighlight(CFamilyEditorWindow.singleLineCommentPattern, color)
    }

    @Setting(category = "Editor.Kotlin.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun MultiLineComments(color: Int) {
        editorView.addHighlight(CFamilyEditorWindow.multiLineCommentPattern, color)
    }

    @Setting(category = "Editor.Kotlin", defaultInt = 4)
    fun Indentation(indentation: Int) {
        // The default is 4, and the value is stored on the inherited indentation field.
        this.indentation = indentation
    }

    /**
     * Restricted to Tabs or Spaces, with Spaces as the default.
     */
    @PossibleValues(values = ["Tabs", "Spaces"])
    @Setting(category = "Editor.Kotlin", defaultString = "Spaces")
    fun IndentationType(indentationType: String) {
        this.indentationType = indentationType
    }
}
