package com.evretor.editor

/**
 * Keeps the window's modified state: the text is modified while it differs from the text last
 * opened or saved, so undoing back to the saved text clears the mark again.
 */
class TextChecker(private val window: EditorWindow) {

    private var savedText: String? = null

    fun setSavedText(text: String) {
        savedText = text
        checkModified()
    }

    fun checkModified() {
        val modified = window.text.toString() != savedText
        if (modified != window.isModified) window.isModified = modified
    }

    /** The whole text was replaced (a restored backup): compare it again. */
    fun onTextReplaced() = checkModified()
}
