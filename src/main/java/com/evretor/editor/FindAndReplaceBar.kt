package com.evretor.editor

import android.content.Context
import android.text.Selection
import android.widget.EditText
import com.evretor.app.util.showToast

/**
 * The find bar with a replacement: Replace puts it over the selected match and finds the next,
 * Replace all puts it over every match.
 */
class FindAndReplaceBar(context: Context, window: EditorWindow) : FindBar(context, window) {

    val replacement = EditText(context)

    init {
        replacement.hint = "Replace with"
        replacement.isSingleLine = true
        addView(replacement, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addButton("Replace") { replace() }
        addButton("All") { replaceAll() }
    }

    fun replace() {
        val text = window.text
        val start = Selection.getSelectionStart(text)
        val end = Selection.getSelectionEnd(text)
        if (start != -1 && text.subSequence(start, end).toString() == query.text.toString())
            text.replace(start, end, replacement.text.toString())
        findNext()
    }

    /** Replaces every match, from the last one back, and returns how many there were. */
    fun replaceAll(): Int {
        val text = window.text
        val what = query.text.toString()
        if (what.isEmpty()) return 0
        val with = replacement.text.toString()
        var count = 0
        var start = text.lastIndexOf(what)
        while (start != -1) {
            text.replace(start, start + what.length, with)
            count++
            start = if (start == 0) -1 else text.lastIndexOf(what, start - 1)
        }
        showToast(context, "Replaced $count")
        return count
    }
}
