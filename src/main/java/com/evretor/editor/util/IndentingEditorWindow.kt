/*
 * Drives automatic indentation for an editable text. Subclasses register offsetter, neutral and
 * deoffsetter regexes, which getPattern joins into one alternation whose group numbers tell which
 * kind matched. computeIndent replays those matches over preprocessed text before a position as a
 * stack of indents. Text-change callbacks send a typed newline to applyIndentOnNewline, or to
 * insertNewlineWithIndent between an opener and a closer; a single typed character goes to
 * reindentLine and a removed blank character to handleBackspace. Width and type come from settings
 * unless detectFileIndentation, run when uri is set, finds a different indent in the file.
 */
package com.evretor.editor.util

import android.net.Uri
import android.text.Editable
import android.text.Selection
import android.text.Spanned
import com.evretor.app.util.showToast
import com.evretor.editor.EditorWindow
import com.evretor.editor.UndoManager
import com.evretor.editor.indexOfChar
import com.evretor.editor.indexOfRegex
import com.evretor.editor.lastIndexOfChar
import com.evretor.editor.removeSuffix
import java.util.LinkedList
import java.util.regex.Matcher
import java.util.regex.Pattern

open class IndentingEditorWindow : EditorWindow() {
    companion object {
        private const val serialVersionUID = 2L
        const val TYPE_TABS = "Tabs"
        const val TYPE_SPACES = "Spaces"
    }

    /**
     * These are created on first use by the get*List helpers, so a null list simply reads as
     * empty.
     */
    @Transient private var offsetters: ArrayList<String>? = null
    @Transient private var neutrals: ArrayList<String>? = null
    @Transient private var deoffsetters: ArrayList<String>? = null

    /**
     * When these are non-null they take precedence over the setting values through the getters
     * below.
     */
    private var fileIndentation: Int? = null
    private var fileIndentationType: String? = null
    protected open var indentation: Int = 4
        get() = fileIndentation ?: field
    protected open var indentationType: String = TYPE_SPACES
        get() = fileIndentationType ?: field

    private fun getOffsetterList() = offsetters ?: ArrayList<String>().also { offsetters = it }
    private fun getNeutralList() = neutrals ?: ArrayList<String>().also { neutrals = it }
    private fun getDeoffsetterList() = deoffsetters ?: ArrayList<String>().also { deoffsetters = it }

    fun getBaseIndent(): String {
        val c = if (indentationType == TYPE_SPACES) ' ' else '\t'
        // For example, width 4 with TYPE_SPACES gives four spaces; width 0 gives an empty string.
        return StringBuilder().also { repeat(indentation) { _ -> it.append(c) } }.toString()
    }

    fun getOffsetterRegex(): Regex{
        val builder = StringBuilder()
        // Each pattern becomes exactly one capture group: ["\\{", "x"] becomes "(\\{)|(x)". An
        // empty list yields an empty regex.
        for (i in getOffsetterList()) {
            builder.append("($i)|")
        }
        if (builder.isNotEmpty()) builder.deleteCharAt(builder.length - 1)
        return Regex(builder.toString())
    }

    fun getNeutralRegex(): Regex{
        val builder = StringBuilder()
        // Neutrals are not wrapped in groups, so with group-free neutrals the offsetter groups
        // start at number 1.
        for (i in getNeutralList()) {
            builder.append("$i|")
        }
        if(builder.isNotEmpty()) builder.deleteCharAt(builder.length - 1)
        return Regex(builder.toString())
    }

    fun getDeoffsetterRegex(): Regex{
        val builder = StringBuilder()
        for (i in getDeoffsetterList()) {
            builder.append("($i)|")
        }
        if(builder.isNotEmpty()) builder.deleteCharAt(builder.length - 1)
        return Regex(builder.toString())
    }

    fun getPattern(): Pattern {
        // Alternatives are tried in order at each position, so a neutral match consumes its text
        // before an offsetter or deoffsetter inside it can match. Offsetters take groups 1..n and
        // deoffsetters n+1..n+m, the numbering isOffsetterMatch and isDeoffsetterMatch rely on.
        return Pattern.compile(StringBuilder().apply {
            // Add actions that do not modify the indent level
            if (getNeutralRegex().pattern.isNotEmpty()) {
                append(getNeutralRegex())
                append('|')
            }

            // Add regexes that increase the indent level
            if (getOffsetterRegex().pattern.isNotEmpty()) {
                append(getOffsetterRegex())
                append('|')
            }

            // Add regexes that decrease the indent level
            if (getDeoffsetterRegex().pattern.isNotEmpty()) {
                append(getDeoffsetterRegex())
                append('|')
            }

            // Remove extraneous '|' character at the end of the string
            if (this.isNotEmpty()) deleteCharAt(length - 1)

            // Convert the StringBuilder to a string
        }.toString(), Pattern.MULTILINE)
    }

    override var uri: Uri?
        get() = super.uri
        set(value) {
            super.uri = value

            // The toast only appears for a detected change when the window is not being restored.
            if (detectFileIndentation() && !isRestored)
                showToast(context, "Switching indent to match the file's")
        }

    fun getLineBeforeCursor() = try {
        text.let { text ->
            val cursor = Selection.getSelectionStart(text)
            // lineEnd is the newline ending the line above the cursor, and lineBegin is the one
            // before it; any exception returns null.
            val lineEnd = lastIndexOfChar('\n', cursor - 1, text)
            val lineBegin = lastIndexOfChar('\n', lineEnd - 1, text)
            text.subSequence(lineBegin + 1, lineEnd).toString()
        }
    } catch (e: Exception) {
        null
    }

    fun getCurrentLine() = try {
        text.let { text ->
            val cursor = Selection.getSelectionStart(text)
            // The line ends at the next newline at or after the cursor, or at the end of the text.
            val lineEnd = (indexOfChar('\n', cursor, text)).let {
               if(it == -1) text.length else it
            }
            val lineBegin = lastIndexOfChar('\n', cursor, text)
            text.subSequence(lineBegin + 1 , lineEnd).toString()
        }
    } catch (e: Exception) {
        null
    }

    fun addOffsetter(regex: String) { getOffsetterList().add(regex) }

    fun addNeutral(regex: String) { getNeutralList().add(regex) }

    fun addDeoffsetter(regex: String) { getDeoffsetterList().add(regex) }

    private fun detectFileIndentation(): Boolean {
        // group(1) is the leading whitespace of the first indented line that contains an
        // offsetter. The offsetter groups follow it, so its number is unaffected.
        val matcher = Pattern.compile("^([ \t]+).*(?:${getOffsetterRegex()})", Pattern.MULTILINE).matcher(text)
        if (matcher.find()) {
            val s: String = matcher.group(1)
            if(s != getBaseIndent()) {
                // For example, "  foo {" with a base indent of four spaces gives width 2, spaces;
                // the first character decides the type.
                fileIndentation = s.length
                fileIndentationType = if(s[0] == ' ') TYPE_SPACES else TYPE_TABS
                return true
            }
        }
        return false
    }

    private fun computeIndent(position: Int): String {
        val prev = LinkedList<String>()
        // Only text before position counts, after preprocessing by the subclass hook.
        val text = preprocess(editorView.text.subSequence(0, position).toString())

        val pattern = getPattern()
        val matcher = pattern.matcher(text)
        val baseIndent = getBaseIndent()
        while (matcher.find()) {
            val begin = matcher.start()
            val beginOfLine = lastIndexOfChar('\n', begin, text) + 1
            // First position after the line's leading whitespace, or -1 if the line has nothing else
            var endOfIndent = beginOfLine
            while (endOfIndent < text.length && (text[endOfIndent] == ' ' || text[endOfIndent] == '\t')) endOfIndent++
            if (endOfIndent >= text.length) endOfIndent = -1
            val indent = text.substring(beginOfLine, endOfIndent)

            // Each opener pushes its line's indent plus one unit, and each closer pops the
            // innermost. For "a {\n  b {\n" with 4 spaces, this pushes "    " and then "      ",
            // so the result is the latter.
            if (isOffsetterMatch(matcher)) {
                prev.push(indent + baseIndent)
            } else if (isDeoffsetterMatch(matcher) && prev.isNotEmpty()) {
                prev.pop()
            }
        }
        // With no open block the indent is empty; closers that have no opener are ignored.
        return if (prev.isNotEmpty()) prev.pop() else ""
    }

    private fun isOffsetterMatch(matcher: Matcher): Boolean {
        // This assumes one capture group per offsetter and none in neutrals.
        for (i in 1 .. getOffsetterList().size)
            if(matcher.group(i) != null)
                return true
        return false
    }

    private fun isDeoffsetterMatch(matcher: Matcher): Boolean {
        for(i in getOffsetterList().size + 1 .. getOffsetterList().size + getDeoffsetterList().size)
            if(matcher.group(i) != null)
                return true
        return false
    }


    private fun isDeoffsetter(string: CharSequence): Boolean
    {
        for(i in getDeoffsetterList()){
            val regex = Regex(i)
            // The whole string must match: "}" counts but "} else" does not.
            if (regex.matches(string))
                return true
        }
        return false
    }

    override fun onTextAdded(text: Editable, start: Int, addedText: Spanned) {
        super.onTextAdded(text, start, addedText)

        // Text carrying an undo span is skipped so that undo and redo do not retrigger
        // indentation.
        if (UndoManager.hasUndoSpan(addedText)) return
        val insertedLength = addedText.length
        if (addedText.toString() == "\n") {
            // Enter pressed between a line ending in an opener and a line holding only a closer,
            // as between { and }.
            if (getLineBeforeCursor()?.matches(Regex(".*?(?:${getOffsetterRegex()})")) == true){
               if (getCurrentLine()?.matches(Regex("[\t ]*(?:${getDeoffsetterRegex()})")) == true) {
                   insertNewlineWithIndent(text, start)
                   return
               }
            }
            applyIndentOnNewline(text, start)
        } else if (insertedLength == 1) {
            reindentLine(text, start)
        }
    }

    override fun onTextRemoved(text: Editable, start: Int, removedText: Spanned) {
        super.onTextRemoved(text, start, removedText)

        val removedLength = removedText.length
        // Only a single removed space, tab or newline triggers the whitespace cleanup.
        if (removedLength == 1 && removedText.isBlank()) {
            handleBackspace(text, start, removedText[0])
        }
    }

    private fun applyIndentOnNewline(text: Editable, cursor: Int) {
        // cursor is the index of the newly inserted newline, so the new line starts right after
        // it.
        val lineBegin = cursor + 1
        var indent: CharSequence = computeIndent(cursor)
        try {
            var currentLine = text.subSequence(
                lineBegin,
                indexOfChar('\n', lineBegin, text).let { if (it == -1) text.length else it }
            )
            currentLine = currentLine.trim()
            // If the line is only a deoffsetter, it gets one unit less. A line that runs to the end
            // of the text counts too.
            if (isDeoffsetter(currentLine)) {
                // For example, an indent of eight spaces before a lone "}" becomes four.
                indent = removeSuffix(indent, getBaseIndent())
            }
        } catch (e: Exception) { }

        var firstCharPos = indexOfRegex((Regex("[^ \t]")), lineBegin, text)

        // The end of the string was reached
        if (firstCharPos == -1) firstCharPos = text.length

        // Temporarily remove the onTextRemoved listener
        // Replacing the old leading whitespace fires a removal; detaching the listener keeps that
        // removal from reaching handleBackspace.
        editorView.removeOnTextRemovedListener(this)

        // The line's existing leading whitespace, up to the first non-blank character or the text
        // end, is replaced rather than added to.
        text.replace(lineBegin, firstCharPos, indent)
        Selection.setSelection(text, lineBegin + indent.length)

        // Reattach the onTextRemoved listener
        editorView.addOnTextRemovedListener(this)
        // Subclasses run after the cursor has been placed, so they can insert text at it.
        onIndent(indent.toString())
    }

    private fun reindentLine(text: Editable, cursor: Int) {
        try {
            val lineBegin = lastIndexOfChar('\n', cursor, text)
            val indentEnd = indexOfRegex(Regex("[^\t ]"), lineBegin + 1, text)
            val currentIndent = text.subSequence(lineBegin + 1, indentEnd)
            // This is the text from the first non-blank character through the just-typed one, so a
            // "}" typed on an otherwise blank line qualifies.
            val currLine = text.subSequence(indentEnd , cursor + 1)

            if (isDeoffsetter(currLine)) {
                val indent = removeSuffix(computeIndent(cursor), getBaseIndent())
                // Replacing only on a difference avoids an edit when the indent is already
                // correct.
                if (currentIndent != indent)
                    text.replace(lineBegin + 1, indentEnd, indent)
            }
        } catch (e: Exception) {}
    }

    private fun handleBackspace(text: Editable, cursor: Int, removed: Char) {
        // A removed newline counts as one already, so the next newline found stops the scan and
        // only the blank run after it is deleted.
        var newlines = if (removed == '\n') 1 else 0
        var deleteFrom = -1
        var i = cursor - 1
        while(i >= 0) {
            val c = text[i]
            if(c == '\n') {
                if (++newlines != 1) {
                    deleteFrom = i + 1
                    break
                }
                val indent = computeIndent(i)
                // Whitespace longer than the expected indent is trimmed back to it. With 4
                // expected and 5 spaces left after index i, cursor - i is 6, so deletion runs from
                // i + 5 and 4 spaces remain.
                if (cursor - i > indent.length) {
                    deleteFrom = i + indent.length + 1
                    break
                }
            } else if(c != ' ' && c != '\t') {
                // Reaching text before any newline (newlines stays 0) deletes nothing; reaching it
                // past one joins this line to the text.
                deleteFrom = i + 1
                break
            }
            deleteFrom = i
            --i
        }

        // No deletion happens unless at least one newline was involved and a start was found.
        if (deleteFrom != -1 && newlines != 0) {
            text.delete(deleteFrom, cursor)

            // Indent the newly merged line
            if (deleteFrom > 0) {
                val lineEnd = deleteFrom - 1
                // A line that now begins at deleteFrom after a newline is reindented if it sits
                // inside a block.
                if (text[lineEnd] == '\n' && computeIndent(lineEnd).isNotEmpty()) {
                    applyIndentOnNewline(text, lineEnd)
                }
            }
        }
    }

    private fun insertNewlineWithIndent(text: Editable, cursor: Int) {
        // The closer line is indented first; the newline inserted before it then leaves a blank
        // line between opener and closer.
        applyIndentOnNewline(text, cursor)
        text.insert(cursor, "\n")
    }

    protected open fun onIndent(indent: String) {}

    protected open fun preprocess(text: String) = text

}
