/*
 * Robolectric tests of the text editor window. Most of them open a temporary file through startApp
 * with openIn or Editor.receive, then edit window.text directly, as a keyboard or the window's
 * actions would. They cover line numbers and the asterisk that marks unsaved changes in the title,
 * and undo and redo. They also cover the find, replace, jump and Keys bars, bracket highlighting,
 * and automatic indentation and closers in C files. The last test covers the text helpers that
 * split around brackets and mask string literals. Behaviour that depends on layout is left out,
 * since Robolectric's graphics do not measure text.
 */
package com.evretor.editor

import com.evretor.filemanager.find
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.Selection
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.AbsoluteLayout
import android.widget.TextView
import com.evretor.app.ui.findActions
import com.evretor.terminal.confirm
import com.evretor.terminal.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class EditorWindowTest {

    @Test
    fun textFileShowsWithLineNumbersAndSaveAndCloseKeepTheModifiedMark() {
        val app = startApp()
        val file = tempFile("notes.txt", "one\ntwo\nthree")
        // receive accepts a VIEW intent for the file and opens it in one EditorWindow, titled by
        // the file name.
        assertTrue(Editor(app).receive(Intent(Intent.ACTION_VIEW, Uri.fromFile(file))))
        idle()
        val window = app.windowManager.findWindows(EditorWindow::class.java).single()
        assertEquals("one\ntwo\nthree", window.text.toString())
        assertEquals("1\n2\n3", window.lineNumbers.find<TextView>()!!.text.toString())
        assertEquals("notes.txt", window.title)

        // Inserting adds the asterisk to the title; deleting the same five characters restores the
        // saved content and clears it, so the mark follows the content rather than the mere fact
        // of an edit.
        window.text.insert(3, "\nfour")
        idle()
        assertEquals("*notes.txt", window.title)
        assertEquals("1\n2\n3\n4", window.lineNumbers.find<TextView>()!!.text.toString())
        window.text.delete(3, 8)
        assertEquals("notes.txt", window.title)

        window.text.append("!")
        window.save()
        assertEquals("one\ntwo\nthree!", file.readText())
        assertEquals("notes.txt", window.title)

        // Closing with unsaved changes keeps the window open behind a confirmation dialog;
        // confirming then closes it without writing, so the file keeps the saved text.
        window.text.append("?")
        window.close()
        assertTrue(window.isOpen)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        confirm()
        assertFalse(window.isOpen)
        assertEquals("one\ntwo\nthree!", file.readText())
    }

    @Test
    fun undoRedoFindReplaceJumpAndKeys() {
        val app = startApp()
        val window = openIn(app, tempFile("a.txt", "cat dog cat\nline2\nline3"))
        // Undo restores both the text and the unmodified state; Redo puts the X back, and the
        // final Undo leaves the file's text for the find checks.
        window.text.insert(0, "X")
        window.Undo()
        assertEquals("cat dog cat\nline2\nline3", window.text.toString())
        assertFalse(window.isModified)
        window.Redo()
        assertEquals("Xcat dog cat\nline2\nline3", window.text.toString())
        window.Undo()

        window.Find()
        val find = window.rootView.find<FindBar>()!!
        find.query.setText("cat")
        // With the caret at 1, past the first cat, findNext selects the second one at 8 to 11,
        // then wraps around to the one at 0.
        Selection.setSelection(window.text, 1)
        assertTrue(find.findNext())
        assertEquals(8 to 11, Selection.getSelectionStart(window.text) to Selection.getSelectionEnd(window.text))
        assertTrue(find.findNext())
        assertEquals(0, Selection.getSelectionStart(window.text))

        window.FindAndReplace()
        val replace = window.rootView.find<FindAndReplaceBar>()!!
        replace.query.setText("cat")
        replace.replacement.setText("fox")
        // replaceAll returns how many matches it replaced, here both cats.
        assertEquals(2, replace.replaceAll())
        assertEquals("fox dog fox\nline2\nline3", window.text.toString())

        window.JumpTo()
        val jump = window.rootView.find<JumpBar>()!!
        jump.line.setText("3")
        jump.jump()
        assertEquals(18, Selection.getSelectionStart(window.text))
        jump.line.setText("1")
        jump.jump()
        assertEquals(0, Selection.getSelectionStart(window.text))

        // The Keys bar holds Tab and the four arrows; the arrows move the caret by the text's
        // layout, which Robolectric's legacy graphics do not measure, so only Tab is checked here.
        window.Keys()
        val bar = window.rootView.find<com.evretor.app.ui.ActionBar>()!!
        val keys = findActions("Keys", window).associateBy { it.label }
        assertEquals(setOf("Tab", "LRM", "Arrow Up", "Arrow Down", "Arrow Left", "Arrow Right"), keys.keys)
        assertTrue(bar.isShown)
        keys.getValue("Tab").perform(View(app.context))
        // Tab inserts a tab at the caret, left at 0 by the jump, and moves the caret past it; LRM
        // then inserts U+200E at the new caret.
        assertEquals("\tfox", window.text.substring(0, 4))
        assertEquals(1, Selection.getSelectionStart(window.text))
        keys.getValue("LRM").perform(View(app.context))
        assertEquals("\t\u200efox", window.text.substring(0, 5))
        assertTrue(bar.isShown)
        // An arrow key hides the bar on its tap (hideWindowBarOnTap); Tab leaves it open.
        keys.getValue("Arrow Up").perform(View(app.context))
        assertFalse(bar.isShown)
    }

    @Test
    fun aCaretBesideABracketMarksItAndItsMatch() {
        val window = openIn(startApp(), tempFile("f.txt", "f(a) g"))
        // A caret at 2 is just after the opening bracket, so both brackets are blue. At 6, the end
        // of the text, no bracket is beside the caret and neither has a span.
        window.editorView.editor.setSelection(2)
        assertEquals(Color.BLUE, window.colourOf("("))
        assertEquals(Color.BLUE, window.colourOf(")"))
        window.editorView.editor.setSelection(6)
        assertEquals(null, window.colourOf("("))
    }

    /** Typing as a keyboard does: one character at the cursor at a time. */
    private fun EditorWindow.type(keys: String) {
        // Each character goes in at the current selection start, so changes the editor makes while
        // typing, such as an added closer, shape where the next character lands.
        for (c in keys) text.insert(Selection.getSelectionStart(text), c.toString())
        idle()
    }

    @Test
    fun enterAfterABraceIndentsAndALoneCloserMovesBackOut() {
        val app = startApp()
        val window = openIn(app, tempFile("main.c", ""))
        // Typing an opening brace adds its closer, giving a pair.
        window.type("struct s {")
        assertEquals("struct s {}", window.text.toString())
        // The caret steps back between the pair by the layout, which Robolectric does not measure.
        Selection.setSelection(window.text, 10)
        // Enter between the pair opens a line indented by four spaces and puts the closer on the
        // line after it.
        window.type("\n")
        assertEquals("struct s {\n    \n}", window.text.toString())
        // Enter after x; keeps the four-space indent. The closer typed on that blank line drops
        // the indent, so the line holds only the brace, before the original closer.
        window.type("x;\n}")
        assertEquals("struct s {\n    x;\n}\n}", window.text.toString())
        // A closer typed before text on an over-indented line: the line moves back, and no closer
        // is added for what now stands where the closer was typed.
        window.text.append("\n        1234567(")
        // The caret goes 8 characters from the end, just before 1234567(, on a line indented by
        // eight spaces.
        Selection.setSelection(window.text, window.text.length - 8)
        window.type("}")
        assertEquals("struct s {\n    x;\n}\n}\n}1234567(", window.text.toString())
    }

    @Test
    fun enterAfterAClosedCommentAddsNoStarsAndABracelessIfBeforeACloserOpensALine() {
        val window = openIn(startApp(), tempFile("main.c", ""))
        window.type("/* a */\n")
        // Enter after a comment closed on its own line adds no continuation stars.
        assertEquals("/* a */\n", window.text.toString())
        window.text.append("    if(a)}")
        Selection.setSelection(window.text, window.text.length - 1)
        // Enter just before the closer after a braceless if opens a line one level deeper than the
        // if and moves the closer to its own line at the if's indent.
        window.type("\n")
        assertEquals("/* a */\n    if(a)\n        \n    }", window.text.toString())
    }

    @Test
    fun notRestorableHoldsAFailedOpenSavesNothingThereAndTheMarkerCoversItsLine() {
        val window = openIn(startApp(), tempFile("old.txt", "old\nline"))
        // The window is marked not restorable before the failed open below; after that failure,
        // save must not create the missing file.
        window.setRestorable(false)
        assertFalse(window.isRestorable())
        val v = window.editorView
        val marker = v.showLineMarker(1).layoutParams as AbsoluteLayout.LayoutParams
        assertEquals(v.layout!!.getLineTop(1) - v.editor.scrollY, marker.y)
        val missing = File(window.file!!.parentFile, "missing.txt")
        // Setting uri to a file that does not exist opens it, and the failure shows as a toast.
        window.uri = Uri.fromFile(missing)
        assertEquals("Can't open file as text", ShadowToast.getTextOfLatestToast())
        window.save()
        assertFalse(missing.exists())
    }

    @Test
    fun bracketsAndLiteralsInTextUtils() {
        // Commas inside the bracket pairs given as the third argument do not split.
        assertEquals(listOf("a", "(b,c)"), splitOutsideIgnored("a,(b,c)", ",", "()").toList())
        // Robolectric ignores @Test(timeout), so a hang is bounded by a daemon thread instead.
        var unclosed = listOf<Any>()
        // Unclosed input must not hang. The join waits at most 10 seconds, and a hang leaves
        // unclosed empty, so the assertion below fails.
        thread(isDaemon = true) {
            unclosed = listOf(splitOutsideIgnored("(a,b", ",", "()").toList(), countArguments("f(a, b"))
        }.join(10000)
        // An unclosed bracket leaves the input whole as one part, and countArguments gives 0 for a
        // call that is never closed.
        assertEquals(listOf(listOf("(a,b"), 0), unclosed)
        val s = "f(\"\", \"a\", \"b\", '?' + 'd');"
        // The content of each string literal is removed and that of each character literal becomes
        // a question mark. blankStringLiterals gives the same text in place on an Editable.
        assertEquals("f(\"\", \"\", \"\", '?' + '?');", maskStringLiterals(s).toString())
        val e = SpannableStringBuilder(s)
        blankStringLiterals(e)
        assertEquals("f(\"\", \"\", \"\", '?' + '?');", e.toString())
    }
}
