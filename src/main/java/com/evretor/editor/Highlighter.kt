package com.evretor.editor

import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.style.ForegroundColorSpan

/**
 * Colours the matches of the editor's highlights. Matches are found in the whole text and taken
 * from left to right, so a match that starts inside an earlier one (a keyword in a comment or a
 * string) keeps the earlier one's colour. Spans are set only over the visible lines once the editor has a layout.
 * update() runs the pass later on the UI thread, once for any number of changes before it.
 */
class Highlighter(private val editorView: EditorView) {

    private class HighlightSpan(color: Int) : ForegroundColorSpan(color)

    private val handler = Handler(Looper.getMainLooper())
    private var enabled = true
    private var pending = false
    private val pass = Runnable {
        pending = false
        if (enabled) rehighlight()
    }

    init {
        // Lines scrolled into view get their colours too.
        editorView.editor.viewTreeObserver.addOnScrollChangedListener { update() }
    }

    fun update() {
        if (!enabled || pending) return
        pending = true
        handler.post(pass)
    }

    fun rehighlight() {
        if (!enabled) return
        val text = editorView.text
        removeSpans(text)
        var from = 0
        var to = text.length
        if (editorView.layout != null && editorView.editor.height > 0) {
            from = editorView.firstVisibleLineStart
            to = editorView.lastVisibleLineEnd
        }
        val matches = ArrayList<Triple<Int, Int, Int>>()
        for (highlight in editorView.highlights.toList()) {
            val matcher = highlight.pattern.matcher(text)
            while (matcher.find()) {
                if (matcher.end() > matcher.start()) matches.add(Triple(matcher.start(), matcher.end(), highlight.color))
                if (matcher.start() > to) break
            }
        }
        matches.sortWith(compareBy<Triple<Int, Int, Int>> { it.first }.thenByDescending { it.second })
        var end = 0
        for ((start, stop, color) in matches) {
            if (start < end) continue
            end = stop
            if (stop < from || start > to) continue
            text.setSpan(HighlightSpan(color), start, stop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    fun applyAll() {
        enabled = true
        rehighlight()
    }

    fun clearAll() {
        enabled = false
        removeSpans(editorView.text)
    }

    fun release() {
        enabled = false
        handler.removeCallbacks(pass)
    }

    private fun removeSpans(text: Spannable) {
        for (span in text.getSpans(0, text.length, HighlightSpan::class.java)) text.removeSpan(span)
    }
}
