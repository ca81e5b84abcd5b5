package com.evretor.editor

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The gutter beside the editor: the symbol column and the line numbers, scrolled with the
 * editor's text. The editor scrolls horizontally and never wraps, so each text line is one line.
 */
class LineNumbers(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface OnLineLongClickListener {
        fun onLineLongClick(line: Int)
    }

    val symbolView = SymbolView(context)
    private val numbers = TextView(context)
    private lateinit var editorView: EditorView
    private var listener: OnLineLongClickListener? = null
    private var touchY = 0f

    /** The number of lines of the editor's text. */
    private var lineCount = 1

    init {
        orientation = HORIZONTAL
        addView(symbolView, LayoutParams(0, LayoutParams.MATCH_PARENT))
        addView(numbers, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        numbers.gravity = Gravity.END
        numbers.setTextColor(Color.GRAY)
        numbers.setPadding(8, 0, 8, 0)
        numbers.text = "1"
    }

    @SuppressLint("ClickableViewAccessibility")
    fun attachEditor(editorView: EditorView) {
        this.editorView = editorView
        val editor = editorView.editor
        editor.viewTreeObserver.addOnScrollChangedListener { scrollWith(editor.scrollY) }
        editor.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> alignWith(); scrollWith(editor.scrollY) }
        numbers.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) touchY = event.y
            false
        }
        numbers.setOnLongClickListener {
            val y = (touchY + numbers.scrollY - numbers.paddingTop).toInt()
            val line = editor.layout?.getLineForVertical(y) ?: (y / editor.lineHeight)
            listener?.onLineLongClick(line)
            listener != null
        }
        alignWith()
    }

    fun setOnLineLongClickListener(listener: OnLineLongClickListener?) {
        this.listener = listener
    }

    fun setOnSymbolClickListener(listener: SymbolView.OnSymbolClickListener?) = symbolView.setOnSymbolClickListener(listener)

    fun setTypeface(typeface: Typeface) {
        numbers.typeface = typeface
        if (::editorView.isInitialized) alignWith()
    }

    fun setTextSize(sp: Float) {
        numbers.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp)
        if (::editorView.isInitialized) alignWith()
    }

    /** Text was added at pos: one more line for each newline in it. */
    fun insertLines(text: Editable, pos: Int, addedText: CharSequence) {
        val count = addedText.count { it == '\n' }
        if (count == 0) return
        // Text put at the start of a line takes that line's symbols down with it.
        val line = lineOfOffset(pos - 1, text)
        symbolView.moveLines(if (pos == 0 || text[pos - 1] == '\n') line else line + 1, count)
        setLineCount(lineCount + count)
    }

    /** Text was removed at pos: one line less for each newline in it. */
    fun removeLines(text: Editable, pos: Int, removedText: CharSequence) {
        val count = removedText.count { it == '\n' }
        if (count == 0) return
        symbolView.moveLines(lineOfOffset(pos - 1, text) + 1, -count)
        setLineCount(lineCount - count)
    }

    private fun setLineCount(count: Int) {
        lineCount = count
        numbers.text = (1..count).joinToString("\n")
    }

    /** Gives numbers and symbols the editor's line height and top padding. */
    private fun alignWith() {
        val editor = editorView.editor
        numbers.setPadding(numbers.paddingLeft, editor.totalPaddingTop, numbers.paddingRight, editor.totalPaddingBottom)
        symbolView.setPadding(0, editor.totalPaddingTop, 0, 0)
        if (symbolView.lineHeight != editor.lineHeight) symbolView.lineHeight = editor.lineHeight
    }

    private fun scrollWith(y: Int) {
        numbers.scrollTo(0, y)
        symbolView.scrollTo(0, y)
    }
}
