package com.evretor.editor.css

import android.graphics.Color
import com.evretor.app.util.Build
import com.evretor.editor.util.IndentingEditorWindow
import com.evretor.settings.Setting
import com.evretor.settings.SettingType

/**
 * Style sheets indent by braces. Not a C-family window: its "//" comment stripping would cut
 * url(http://...) values.
 */
@Build(packages = ["com.evretor.ide", "com.evretor.ide.web", "com.evretor.editor"])
class CSSEditorWindow : IndentingEditorWindow() {
    companion object {
        /** The selector text before a `{`. */
        private const val selectorPattern = "[^\\s{};/][^{};/]*?(?=\\s*\\{)"
        /** A name followed by `:`; in `a:hover {` the selector match comes first. */
        private const val propertyPattern = "[\\w-]+(?=\\s*:)"
        /** From the `:` to the `;` or `}` that ends the declaration. */
        private const val valuePattern = "(?<=:)[^;{}]+(?=;|\\})"
        private const val commentPattern = "(?s)/\\*.*?\\*/|/\\*.*"
        private const val serialVersionUID: Long = 0
    }

    override fun init() {
        super.init()
        indentationType = "Spaces"
        addOffsetter("\\{")
        addDeoffsetter("\\}")
    }

    @Setting(defaultInt = 4, category = "Editor.CSS")
    fun Indentation(indentation: Int) {
        this.indentation = indentation
    }

    @Setting(defaultInt = -16777055, category = "Editor.CSS.Highlighting", type = SettingType.COLOR)
    fun Selectors(color: Int) {
        editorView.addHighlight(selectorPattern, color)
    }

    @Setting(defaultInt = Color.RED, category = "Editor.CSS.Highlighting", type = SettingType.COLOR)
    fun Properties(color: Int) {
        editorView.addHighlight(propertyPattern, color)
    }

    @Setting(defaultInt = Color.MAGENTA, category = "Editor.CSS.Highlighting", type = SettingType.COLOR)
    fun Values(color: Int) {
        editorView.addHighlight(valuePattern, color)
    }

    @Setting(defaultInt = Color.GRAY, category = "Editor.CSS.Highlighting", type = SettingType.COLOR)
    fun Comments(color: Int) {
        editorView.addHighlight(commentPattern, color)
    }
}
