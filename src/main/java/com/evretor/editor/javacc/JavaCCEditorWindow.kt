/*
 * Editor window for JavaCC grammar files that inserts closing brackets and quotes as the user
 * types, runs the javacc tool on the current file in an embedded terminal, and registers colour
 * highlights for quotes and comments. Typed text flows from onTextAdded to autoClose. The Run
 * toolbar action asks for confirmation when there are unsaved edits, then calls run(). run()
 * checks that javacc can be found before reusing or creating the terminal.
 */
package com.evretor.editor.javacc

import android.graphics.Color
import android.text.Editable
import android.text.Selection
import android.text.Spanned
import android.widget.Toast
import com.evretor.app.R
import com.evretor.app.core.AppContext
import com.evretor.app.ui.ConfirmationDialog
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build
import com.evretor.editor.EditorView
import com.evretor.editor.EditorWindow
import com.evretor.editor.UndoManager
import com.evretor.editor.util.CFamilyEditorWindow
import com.evretor.settings.Setting
import com.evretor.settings.SettingType
import com.evretor.terminal.TerminalWindow

@Build(packages = ["com.evretor.ide"])
class JavaCCEditorWindow : EditorWindow(), EditorView.OnTextAddedListener {
    companion object {
        private const val serialVersionUID = 2L
    }

    /**
     * Being transient, the terminal is left out when the window is serialized, so after
     * restoration it is null and run() creates a fresh one.
     */
    @Transient
    private var terminal: TerminalWindow? = null

    override fun init() {
        super.init()
    }

    override fun onTextAdded(text: Editable, i: Int, addedText: Spanned) {
        super.onTextAdded(text, i, addedText)

        // Text inserted by undo doesn't trigger auto close
        if (UndoManager.hasUndoSpan(addedText)) {
            return
        }

        // Only single-character insertions, meaning ordinary typing, trigger auto close; a
        // multi-character paste is left untouched.
        if (addedText.length == 1) {
            autoClose(i)
        }
    }

    private fun autoClose(i: Int) {
        val text = text
        // i is the index of the character just inserted, so text[i] is what was typed.
        val typed = text[i]

        // Find the char which closes the typed one
        val close = when (typed) {
            '{' -> '}'
            '(' -> ')'
            '[' -> ']'
            '"', '\'' -> if (i == 0 || text[i - 1] != typed) {
                // A quote is paired only when the previous char is not the same quote, so typing "
                // right after " adds no third quote.
                typed
            } else {
                '\u0000'
            }
            else -> '\u0000'
        }

        if (close != '\u0000') {
            // The closer goes just after the typed char and the caret steps one left, so typing (
            // at index 5 puts ) at 6 and leaves the caret between them.
            text.insert(i + 1, close.toString())
            Selection.moveLeft(text, editorView.layout)
            return
        }
    }

    @UIAction(icon = R.drawable.ic_play_arrow_24dp, showAsAction = 1)
    fun Run() {
        // javacc is given the file path, so it reads the saved file rather than the buffer;
        // unsaved edits therefore prompt a confirmation first.
        if (!isModified) {
            run()
        } else {
            val dialog = ConfirmationDialog(appContext)
            dialog.message = "File not saved.\nAre you sure you want to run."
            dialog.onConfirmedListener = { run() }
            dialog.positiveButtonText = "Yes"
            dialog.open()
        }
    }

    fun run() {
        // which exits non-zero when javacc is not on the PATH, and that exit code gates the run;
        // if the wait is interrupted the check is skipped and the run goes ahead.
        val process = AppContext.exec("which", "javacc")
        try {
            val exitValue = process.waitFor()

            if (exitValue != 0) {
                Toast.makeText(context, "JavaCC is not installed", Toast.LENGTH_LONG).show()
                return
            }
        } catch (e: InterruptedException) {/*ignored*/
        }

        val file = file
        val t = terminal

        if (t == null) {
            // The terminal is created once per window and then reused, so the cd into the file's
            // directory is sent only on creation.
            val terminal = TerminalWindow()
            this.terminal = terminal

            terminal.init(appContext)
            terminal.setRestorable(false)
            terminal.open()
            // Each single quote is replaced by '\'' to close the quoted string, add an escaped
            // quote and reopen it, so /a/it's becomes '/a/it'\''s'; \r acts as Enter.
            terminal.write("cd '${file!!.absoluteFile.parent.replace("'", "'\\''")}'\r")
        } else {
            t.open()
        }

        // clear wipes earlier output before javacc runs on the absolute path, which is quoted the
        // same way.
        terminal!!.write("clear\rjavacc '${file!!.absolutePath.replace("'", "'\\''")}'\r")
    }

    /**
     * Each setting method receives the chosen colour and registers a highlight for one shared
     * C-family pattern.
     */
    @Setting(category = "Editor.JavaCC.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun Quotes(color: Int) {
        editorView.addHighlight(CFamilyEditorWindow.singleQuotePattern, color)
    }

    @Setting(category = "Editor.JavaCC.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun DoubleQuotes(color: Int) {
        editorView.addHighlight(CFamilyEditorWindow.doubleQuotePattern, color)
    }

    @Setting(category = "Editor.JavaCC.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun SingleLineComments(color: Int) {
        editorView.addHighlight(CFamilyEditorWindow.singleLineCommentPattern, color)
    }

    @Setting(category = "Editor.JavaCC.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun MultiLineComments(color: Int) {
        editorView.addHighlight(CFamilyEditorWindow.multiLineCommentPattern, color)
    }
}
