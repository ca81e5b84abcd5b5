/*
 * Moves the editor's cursor to the start of the typed line number and then closes the window bar.
 */
package com.evretor.editor

import android.content.Context
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

/** The window bar that puts the cursor at the start of a line (counted from 1). */
class JumpBar(context: Context, private val window: EditorWindow) : LinearLayout(context) {

    val line = EditText(context)

    init {
        line.hint = "Line"
        line.isSingleLine = true
        line.inputType = InputType.TYPE_CLASS_NUMBER
        line.setOnEditorActionListener { _, _, _ -> jump(); true }
        addView(line, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(Button(context).apply {
            text = "Go"
            setOnClickListener { jump() }
        })
    }

    fun jump() {
        // Empty or non-numeric input, or a number too big for an Int, leaves the cursor where it
        // is.
        val number = line.text.toString().toIntOrNull() ?: return
        val text = window.text
        val offset = lineOffset(number, text)
        window.editorView.editor.requestFocus()
        // When lineOffset gives -1, the cursor goes to the end of the text instead.
        window.editorView.setCursorPosition(if (offset == -1) text.length else offset)
        window.unexpandWindowBar()
    }
}
