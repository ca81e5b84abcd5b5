/*
 * A horizontal bar with a single-line pattern field and a search button. The keyboard's action key
 * and the button both call submit, which hands only a non-empty pattern to the window's search.
 */
package com.evretor.filemanager

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import com.evretor.app.R

/**
 * The window bar of FileWindow's Search: a pattern field; the search key or the button starts
 * the search.
 */
class SearchBar(context: Context, private val window: FileWindow) : LinearLayout(context) {
    val patternView = EditText(context)

    init {
        patternView.hint = "Pattern"
        patternView.setSingleLine()
        patternView.imeOptions = EditorInfo.IME_ACTION_SEARCH
        // Any editor action submits, not only search. Returning true marks the action as handled.
        patternView.setOnEditorActionListener { _, _, _ -> submit(); true }
        addView(patternView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        val button = ImageButton(context)
        button.setImageResource(R.drawable.ic_search_24dp)
        button.setOnClickListener { submit() }
        addView(button)
    }

    fun submit() {
        val pattern = patternView.text.toString()
        if (pattern.isNotEmpty()) window.search(pattern)
    }
}
