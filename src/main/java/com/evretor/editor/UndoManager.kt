/*
 * Records each edit of the editor's text as it is about to happen, then replays the records on
 * undo and redo. As a TextWatcher, beforeTextChanged pushes the replaced text and the range the
 * new text will occupy onto the undo stack. undo and redo pop a record and put its text back in
 * that range, then push the opposite record onto the other stack. The editor reference is
 * transient, so setEditorView must be called again after deserialization before undo or redo.
 */
package com.evretor.editor

import android.text.Editable
import android.text.Selection
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.widget.EditText
import java.io.Serializable
import java.util.Stack

class UndoManager(editorView: EditorView) : TextWatcher, Serializable {
    /**
     * Null after invalidate or deserialization; until set again, undo and redo throw through
     * getEditText.
     */
    @Transient
    private var editorView: EditorView? = editorView
    /**
     * Unregisters from the old editor before registering with the new one, so one manager never
     * watches two editors.
     */
    fun setEditorView(editor: EditorView?) {
        this.editorView?.removeTextWatcher(this)
        this.editorView = editor
        this.editorView?.addTextWatcher(this)
    }

    fun getEditorView(): EditorView? = editorView

    /**
     * start and end give the range of the current text to replace, and text is what goes back in.
     */
    private class TextChange : java.io.Serializable {
        var start = 0
        var end = 0
        var text: String? = null
        override fun toString(): String {
            return "s $start e $end $text"
        }

        companion object {
            private const val serialVersionUID = 0L
        }
    }

    private val undoStack = Stack<TextChange>()
    private val redoStack = Stack<TextChange>()
    private val undoSpan = UndoSpan()
    /**
     * Requires an attached editor.
     */
    private fun getEditText(): EditText {
        return editorView!!.editor
    }

    fun undo() {
        getEditText().requestFocus()
        if (undoStack.size == 0) return
        // Detached so the restoring replace is not recorded as a new edit; it is added back once
        // the record has moved stacks.
        getEditText().removeTextChangedListener(this)
        val change = undoStack.pop()
        val text = getEditText().text
        val orig = text.subSequence(change.start, change.end).toString()
        val replace = SpannableStringBuilder(change.text)
        // Marks the inserted text so code running during the replace can detect it through
        // hasUndoSpan.
        replace.setSpan(undoSpan, 0, replace.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        editorView!!.freezeTextListeners = true
        text.replace(change.start, change.end, replace)
        editorView!!.freezeTextListeners = false
        // Removed right after the replace, so the span is seen only during that call.
        text.removeSpan(undoSpan)
        Selection.setSelection(text, change.start + replace.length)
        // The record is turned into its inverse: the text just removed and the range the restored
        // text now covers.
        change.text = orig
        change.end = change.start + replace.length
        redoStack.push(change)
        getEditText().addTextChangedListener(this)
    }

    fun redo() {
        getEditText().requestFocus()
        if (redoStack.size == 0) return
        getEditText().removeTextChangedListener(this)
        val change = redoStack.pop()
        val text = getEditText().text
        val orig = text.subSequence(change.start, change.end).toString()
        val replace = SpannableStringBuilder(change.text)
        replace.setSpan(undoSpan, 0, replace.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        editorView!!.freezeTextListeners = true
        text.replace(change.start, change.end, replace)
        editorView!!.freezeTextListeners = false
        text.removeSpan(undoSpan)
        Selection.setSelection(text, change.start + replace.length)
        change.text = orig
        change.end = change.start + replace.length
        undoStack.push(change)
        getEditText().addTextChangedListener(this)
    }

    fun clear() {
        undoStack.clear()
        redoStack.clear()
    }

    fun invalidate() {
        setEditorView(null)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        val change = TextChange()
        change.start = start
        // Typing "x" at 5 gives start 5, count 0, after 1: range 5 to 6 and text "", so undo
        // deletes it.
        change.end = start + after
        change.text = s.subSequence(start, start + count).toString()
        undoStack.push(change)
        // Any new edit drops the redo history, since those records no longer match the text.
        redoStack.clear()
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(editable: Editable) {

    }

    class UndoSpan : java.io.Serializable {
        companion object {
            private const val serialVersionUID = 0L
        }
    }

    companion object {
        private const val serialVersionUID = 1L

        /**
         * True only when the first UndoSpan covers the whole given text.
         */
        fun hasUndoSpan(text: Spanned): Boolean {
            val spans = text.getSpans(0, text.length, UndoSpan::class.java)
            if (spans.isNotEmpty()) {
                if (text.getSpanStart(spans[0]) == 0
                        && text.getSpanEnd(spans[0]) == text.length) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Runs after the stacks and span are initialised, so a change arriving once attached finds
     * them ready.
     */
    init {
        setEditorView(editorView)
    }
}
