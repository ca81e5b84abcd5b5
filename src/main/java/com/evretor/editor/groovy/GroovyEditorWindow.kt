package com.evretor.editor.groovy

import android.graphics.Color
import com.evretor.app.util.Build
import com.evretor.editor.java.JavaEditorWindow
import com.evretor.editor.util.CFamilyEditorWindow
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType

/** Groovy and Gradle scripts: the Java keywords with Groovy's own. */
@Build(packages = ["com.evretor.ide", "com.evretor.ide.java", "com.evretor.editor"])
class GroovyEditorWindow : CFamilyEditorWindow() {
    companion object {
        private const val serialVersionUID = 0L

        private val keywords = "(?:${JavaEditorWindow.KEYWORDS}|def|as|in|trait)"
    }

    @Setting(category = "Editor.Groovy.Highlighting", type = SettingType.COLOR, defaultInt = -0xffff5f)
    fun Keywords(color: Int) {
        editorView.addHighlight("\\b${keywords}\\b", color)
    }

    @Setting(category = "Editor.Groovy.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun Quotes(color: Int) {
        editorView.addHighlight(singleQuotePattern, color)
    }

    @Setting(category = "Editor.Groovy.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun DoubleQuotes(color: Int) {
        editorView.addHighlight(doubleQuotePattern, color)
    }

    @Setting(category = "Editor.Groovy.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun SingleLineComments(color: Int) {
        editorView.addHighlight(singleLineCommentPattern, color)
    }

    @Setting(category = "Editor.Groovy.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun MultiLineComments(color: Int) {
        editorView.addHighlight(multiLineCommentPattern, color)
    }

    @Setting(category = "Editor.Groovy", defaultInt = 4)
    fun Indentation(indentation: Int) {
        this.indentation = indentation
    }

    @PossibleValues(values = ["Tabs", "Spaces"])
    @Setting(category = "Editor.Groovy", defaultString = "Spaces")
    fun IndentationType(indentationType: String) {
        this.indentationType = indentationType
    }
}
