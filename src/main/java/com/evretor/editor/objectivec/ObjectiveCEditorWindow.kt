package com.evretor.editor.objectivec

import com.evretor.app.util.Build
import com.evretor.editor.c.CEditorWindow
import com.evretor.editor.util.CFamilyEditorWindow
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType

@Build(a = ["com.evretor.ide", "com.evretor.editor"])
class ObjectiveCEditorWindow : CEditorWindow() {
    companion object {
        private const val directivePattern = "@[^\\s\\(]*(\\(.*\\))?(\\s|\\Z)"
        /**
         * Adds the Objective-C identifiers to the inherited C keyword alternation.
         */
        private val keywordPattern = "(${CEditorWindow.keywords}|(Bool|Class|bycopy|byref|id|IMP|in|inout|nil|NO|NULL|oneway|out|Protocol|SEL|self|super|YES|atomic|nonatomic|retain|__Bool|__Complex|__Imaginery))"
        private const val serialVersionUID: Long = 0
    }
    @Setting(
            e = -16777055,
            c = "Editor.Objective-C.Highlighting",
            d = SettingType.COLOR
    )
    /**
     * Word boundaries keep `in` from matching inside `int` or `inout`.
     */
    override fun Keywords(color: Int) {
        editorView.highlight("\\b$keywordPattern\\b", color)
    }

    @Setting(
            e = -65281,
            c = "Editor.Objective-C.Highlighting",
            d = SettingType.COLOR
    )
    fun Directives(color: Int) {
        editorView.highlight(directivePattern, color)
    }

    @Setting(
            e = -65281,
            c = "Editor.Objective-C.Highlighting",
            d = SettingType.COLOR
    )
    /**
     * This reuses the shared C-family pattern. The override only attaches the Objective-C setting
     * category and default colour.
     */
    override fun Quotes(color: Int) {
        editorView.highlight(CFamilyEditorWindow.singleQuotePattern, color)
    }

    @Setting(
            e = -65281,
            c = "Editor.Objective-C.Highlighting",
            d = SettingType.COLOR
    )
    override fun DoubleQuotes(color: Int) {
        editorView.highlight(CFamilyEditorWindow.doubleQuotePattern, color)
    }

    @Setting(
            e = -65281,
            c = "Editor.Objective-C.Highlighting",
            d = SettingType.COLOR
    )
    override fun SingleLineComments(color: Int) {
        editorView.highlight(CFamilyEditorWindow.singleLineCommentPattern, color)
    }

    @Setting(
            e = -65281,
            c = "Editor.Objective-C.Highlighting",
            d = SettingType.COLOR
    )
    override fun MultiLineComments(color: Int) {
        editorView.highlight(CFamilyEditorWindow.multiLineCommentPattern, color)
    }
    @Setting(e = 4, c = "Editor.Objective-C")
    override fun Indentation(indentation: Int) {
        setIndentation(indentation)
    }
    @PossibleValues(d = ["Tabs", "Spaces"])
    @Setting(i = "Spaces", c = "Editor.Objective-C")
    override fun IndentationType(type: String) {
        setIndentationType(type)
    }
}
