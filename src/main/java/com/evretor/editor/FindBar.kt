/*
 * Searches the editor window's text for the query and selects the match it finds, going round to
 * the other end of the text when no match lies beyond the selection. An empty query finds nothing,
 * and a miss shows a "Not found" toast and returns false. Subclasses put their own buttons in the
 * query row through addButton.
 */
package com.evretor.editor

import android.content.Context
import android.text.InputType
import android.text.Selection
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.evretor.app.util.showToast

/**
 * The window bar that finds text in the editor: Next selects the next match after the selection,
 * Previous the one before it, each going round the end of the text.
 */
open class FindBar(context: Context, protected val window: EditorWindow) : LinearLayout(context) {

    val query = EditText(context)
    protected val row = LinearLayout(context)

    init {
        orientation = VERTICAL
        query.hint = "Find"
        query.isSingleLine = true
        query.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        query.imeOptions = EditorInfo.IME_ACTION_SEARCH
        // Any editor action, such as the keyboard's search key, runs findNext and consumes the
        // event.
        query.setOnEditorActionListener { _, _, _ -> findNext(); true }
        row.addView(query, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addButton("Previous") { findPrevious() }
        addButton("Next") { findNext() }
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    protected fun addButton(label: String, action: () -> Unit) {
        row.addView(Button(context).apply {
            text = label
            setOnClickListener { action() }
        })
    }

    /** Selects the next match and returns whether there was one. */
    fun findNext(): Boolean {
        val text = window.text
        val what = query.text.toString()
        if (what.isEmpty()) return false
        // Searching from the selection end skips the match that is already selected, and maxOf
        // turns a missing selection (-1) into 0. For example, with "ab" selected at 3..5 the
        // search starts at 5.
        var start = text.indexOf(what, maxOf(Selection.getSelectionEnd(text), 0))
        if (start == -1) start = text.indexOf(what)
        return select(start, what.length)
    }

    fun findPrevious(): Boolean {
        val text = window.text
        val what = query.text.toString()
        if (what.isEmpty()) return false
        // The search starts one before the selection start so that the selected match isn't found
        // again; at offset 0 nothing lies before it, so the search goes round to the last match.
        val from = Selection.getSelectionStart(text) - 1
        var start = if (from < 0) -1 else text.lastIndexOf(what, from)
        if (start == -1) start = text.lastIndexOf(what)
        return select(start, what.length)
    }

    private fun select(start: Int, length: Int): Boolean {
        if (start == -1) {
            showToast(context, "Not found")
            return false
        }
        // The editor takes focus before the selection is set, so the match is selected where
        // editing goes on.
        window.editorView.editor.requestFocus()
        Selection.setSelection(window.text, start, start + length)
        return true
    }
}
