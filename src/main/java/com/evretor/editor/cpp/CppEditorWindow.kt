/*
 * Gives C++ its own highlighting and indentation settings under "Editor.C++". Each color setting
 * registers a pattern with the editor view, and the indentation settings store their value on the
 * window. The keyword pattern joins the C keywords and the C++ words into one non-capturing
 * alternation, and the Build annotation limits the class to the listed packages.
 */
package com.evretor.editor.cpp

import android.graphics.Color
import com.evretor.app.util.Build
import com.evretor.editor.c.CEditorWindow
import com.evretor.editor.util.CFamilyEditorWindow
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType

/**
 * C++ adds its words to the C keywords and keeps its settings under "Editor.C++"; the macros
 * keep the C setting.
 */
@Build(packages = ["com.evretor.ide", "com.evretor.editor", "com.evretor.editor.cpp"])
class CppEditorWindow : CEditorWindow() {
    companion object {
        private const val serialVersionUID = 0L

        /**
         * CEditorWindow.keywords is spliced in as raw regex text, so it must stay a valid
         * alternation fragment.
         */
        private val keywordPattern = "(?:${CEditorWindow.keywords}|alignas|alignof|bool|catch|" +
            "class|constexpr|const_cast|decltype|delete|dynamic_cast|explicit|export|final|" +
            "friend|inline|mutable|namespace|new|noexcept|nullptr|operator|override|private|" +
            "protected|public|reinterpret_cast|static_assert|static_cast|template|this|" +
            "thread_local|throw|try|typeid|typename|using|virtual|wchar_t)"
    }

    /**
     * The surrounding \b keeps keywords out of longer identifiers: "new" matches in "x = new T"
     * but not inside "renew".
     */
    @Setting(category = "Editor.C++.Highlighting", type = SettingType.COLOR, defaultInt = -16777055)
    override fun Keywords(c: Int) = editorView.addHighlight("\\b$keywordPattern\\b", c)

    @Setting(category = "Editor.C++.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    override fun Quotes(c: Int) = editorView.addHighlight(CFamilyEditorWindow.singleQuotePattern, c)

    @Setting(category = "Editor.C++.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    override fun DoubleQuotes(c: Int) = editorView.addHighlight(CFamilyEditorWindow.doubleQuotePattern, c)

    @Setting(category = "Editor.C++.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    override fun SingleLineComments(c: Int) = editorView.addHighlight(CFamilyEditorWindow.singleLineCommentPattern, c)

    @Setting(category = "Editor.C++.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    override fun MultiLineComments(c: Int) = editorView.addHighlight(CFamilyEditorWindow.multiLineCommentPattern, c)

    /**
     * run makes the assignment an expression body that returns Unit, so it fits the overridden
     * signature.
     */
    @Setting(category = "Editor.C++", defaultInt = 4)
    override fun Indentation(indentation: Int) = run { this.indentation = indentation }

    /**
     * PossibleValues limits the stored type to Tabs or Spaces, and Spaces is the default.
     */
    @Setting(category = "Editor.C++", defaultString = "Spaces")
    @PossibleValues(values = arrayOf("Tabs", "Spaces"))
    override fun IndentationType(type: String) = run { indentationType = type }
}
