/*
 * Adapts the C editor window to Objective-C by overriding its settings-backed highlight and
 * indentation methods with Objective-C categories and defaults. Keywords extends the inherited C
 * keyword list with Objective-C words. Directives colours "@" constructs. The quote and comment
 * methods reuse the shared CFamilyEditorWindow patterns, so only their colours and categories
 * differ from the parent.
 */
package com.evretor.editor.objectivec

import android.graphics.Color
import com.evretor.app.util.Build
import com.evretor.editor.c.CEditorWindow
import com.evretor.editor.util.CFamilyEditorWindow
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType

@Build(packages = ["com.evretor.ide", "com.evretor.editor"])
class ObjectiveCEditorWindow : CEditorWindow() {
    companion object {
        private const val directivePattern = "@[^\\s\\(]*(\\(.*\\))?(\\s|\\Z)"
        /**
         * Not const because it interpolates CEditorWindow.keywords; the Objective-C words are
         * appended as extra alternatives.
         */
        private val keywordPattern = "(${CEditorWindow.keywords}|(Bool|Class|bycopy|byref|id|IMP|in|inout|nil|NO|NULL|oneway|out|Protocol|SEL|self|super|YES|atomic|nonatomic|retain|_Bool|_Complex|_Imaginary))"
        private const val serialVersionUID: Long = 0
    }
    @Setting(
            defaultInt = -16777055,
            category = "Editor.Objective-C.Highlighting",
            type = SettingType.COLOR
    )
    override fun Keywords(color: Int) {
        // The word boundaries keep "id" from matching inside "valid" or "in" inside "int".
        editorView.addHighlight("\\b$keywordPattern\\b", color)
    }

    @Setting(
            defaultInt = Color.MAGENTA,
            category = "Editor.Objective-C.Highlighting",
            type = SettingType.COLOR
    )
    fun Directives(color: Int) {
        editorView.addHighlight(directivePattern, color)
    }

    @Setting(
            defaultInt = Color.MAGENTA,
            category = "Editor.Objective-C.Highlighting",
            type = SettingType.COLOR
    )
    /**
     * Same pattern as the parent uses. Only the category and default change.
     */
    override fun Quotes(color: Int) {
        editorView.addHighlight(CFamilyEditorWindow.singleQuotePattern, color)
    }

    @Setting(
            defaultInt = Color.MAGENTA,
            category = "Editor.Objective-C.Highlighting",
            type = SettingType.COLOR
    )
    override fun DoubleQuotes(color: Int) {
        editorView.addHighlight(CFamilyEditorWindow.doubleQuotePattern, color)
    }

    @Setting(
            defaultInt = Color.MAGENTA,
            category = "Editor.Objective-C.Highlighting",
            type = SettingType.COLOR
    )
    override fun SingleLineComments(color: Int) {
        editorView.addHighlight(CFamilyEditorWindow.singleLineCommentPattern, color)
    }

    @Setting(
            defaultInt = Color.MAGENTA,
            category = "Editor.Objective-C.Highlighting",
            type = SettingType.COLOR
    )
    override fun MultiLineComments(color: Int) {
        editorView.addHighlight(CFamilyEditorWindow.multiLineCommentPattern, color)
    }
    @Setting(defaultInt = 4, category = "Editor.Objective-C")
    override fun Indentation(indentation: Int) {
        this.indentation = indentation
    }
    @PossibleValues(values = ["Tabs", "Spaces"])
    @Setting(defaultString = "Spaces", category = "Editor.Objective-C")
    override fun IndentationType(type: String) {
        indentationType = type
    }
}
