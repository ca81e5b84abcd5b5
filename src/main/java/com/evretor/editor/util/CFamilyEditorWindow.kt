/*
 * Supplies indenting and highlighting rules shared by C-like languages. init registers brace,
 * control-keyword and case-label patterns with the indenting base class. preprocess hands
 * comment-stripped, literal-masked text to that class's indent computation. After a new line is
 * indented, onIndent continues or closes block comments. The companion's quote and comment
 * patterns are public so subclasses can highlight with them.
 */
package com.evretor.editor.util

import android.text.Selection
import com.evretor.editor.code.CodeEditorWindow
import com.evretor.editor.maskStringLiterals
import com.evretor.editor.withoutComments
import java.util.regex.Pattern

open class CFamilyEditorWindow : CodeEditorWindow() {
    companion object {
        private const val serialVersionUID = 0L
        /**
         * This starts at a quote not preceded by a single backslash and runs lazily to the next
         * such quote. An unclosed string, such as "abc at the end of a line, is matched up to the
         * newline or end of text.
         */
        val doubleQuotePattern = "(?<![^\\\\]\\\\)\"(.*?(?<![^\\\\]\\\\)\"|(.*?(\n|\\z)))"
        /**
         * This matches one character, optionally backslash-escaped, between single quotes, such as
         * 'a' or '\n'.
         */
        val singleQuotePattern = "(?<![^\\\\]\\\\)'(\\\\)?.(?<![^\\\\]\\\\)'"
        val singleLineCommentPattern = "//.*(?=\\n|\\z)"
        val multiLineCommentPattern = "(?s)/\\*(?!\\*[^/]).*?\\*/|/\\*(?!\\*).*"
        private val openBrace = "\\{"
        private val closeBrace = "\\}"
        /**
         * This only matches when no { or ; follows anywhere up to the end of the scanned text. A
         * braceless "if (x)" at the end therefore indents the next line, but the match disappears
         * once a brace or semicolon is typed after it.
         */
        private val controlKeywords = "\\b(?:if|else|for|while|do)\\b(?:\\(.*?\\))?(?=[^\\{\\;]*\\z)"
        /**
         * A case or default label counts only with no { later on its line and no }, break, case,
         * default, return, continue or throw anywhere after it, so only the last still-open label
         * offsets.
         */
        private val caseKeywords = "\\b(?:case|default)\\b(?!.*?\\{)(?!(?:.|\n)*?(?:\\}|break|case|default|return|continue|throw))"
    }

    override fun init() {
        super.init()

        // These patterns use only non-capturing groups, which keeps the base class's numbering of
        // one capture group per registered pattern correct.
        addOffsetter(openBrace)
        addDeoffsetter(closeBrace)
        addOffsetter(controlKeywords)
        addOffsetter(caseKeywords)
    }

    /**
     * computeIndent scans this result, so anything withoutComments or maskStringLiterals removes
     * or masks is never counted as a brace or keyword.
     */
    override fun preprocess(text: String) = maskStringLiterals(withoutComments(text)).toString()

    override fun onIndent(indent: String) {
        var selectionStart = Selection.getSelectionStart(text)
        val lineBeforeCursor = getLineBeforeCursor() ?: ""
        if (lineBeforeCursor.matches(Regex("\\s*/\\*(?!.*\\*/).*"))) {
            val textAfter = text.subSequence(selectionStart, text.length).toString()
            val closeMatcher = Pattern.compile("^\\s*\\*/ *$", Pattern.MULTILINE).matcher(textAfter)
            val endOfBlock = if (closeMatcher.find()) closeMatcher.start() else -1

            val openMatcher = Pattern.compile("^\\s*/\\*.*$", Pattern.MULTILINE).matcher(textAfter)
            val startOfNextBlock = if (openMatcher.find()) openMatcher.start() else -1

            if (endOfBlock != -1 && (startOfNextBlock == -1 || startOfNextBlock >= endOfBlock)) {
                editorView.insertText( " * ")
            } else {
                editorView.insertText(" * \n$indent */")
                Selection.setSelection(text, selectionStart + 3)
            }
        } else if (lineBeforeCursor.matches(Regex("\\s*\\*(?!/).*"))) {
            editorView.insertText(" * ")
        }
    }
}
