/*
 * EditorView wraps a text field and a line-number gutter inflated from R.layout.editorview, adds a
 * highlighter and an undo manager, and reads and writes the text through a Uri. Edits are tracked
 * with marker spans. beforeTextChanged places a TextRemoved point span where text is about to be
 * deleted, and onTextChanged covers inserted text with a TextAdded span. afterTextChanged then
 * collects both kinds, detaches them, updates the gutter, notifies listeners and refreshes
 * highlighting. Property initializers and init blocks run in declaration order, so the layout is
 * inflated before any findViewById and the gutter exists before the typeface is set. Bracket
 * matching is driven by TextField's selection callback.
 */
package com.evretor.editor

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.Editable
import android.text.Layout
import android.text.Selection
import android.text.Spannable
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AbsoluteLayout
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import com.evretor.app.R
import com.evretor.app.core.AppContext
import com.evretor.filemanager.copyStream

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.regex.Pattern

/**
 * Acts as its own TextWatcher, registered in the second init block, and as a Closeable whose close
 * only releases the highlighter.
 */
class EditorView(appContext: AppContext) : FrameLayout(appContext.context), TextWatcher,
    Closeable {
    companion object {
        private const val TAG = "EditorView"
    }

    /**
     * The text is read from and saved to this location; file and save dereference it with !!, so
     * it must be set, by openUri or the file setter, before either is used.
     */
    var uri: Uri? = null
    /**
     * When true, afterTextChanged still updates the gutter and highlighting and still calls the
     * text-changed listeners, but skips the added and removed listeners.
     */
    var freezeTextListeners = false

    /**
     * A single marker view that showLineMarker creates on first use and re-adds on every later
     * call.
     */
    private var cursorView: View? = null

    /**
     * A set, so entries that Highlight's equals treats as the same are kept only once.
     */
    internal var highlights: MutableSet<Highlight> = HashSet()

    /**
     * This must run before the findViewById initializers below, which would otherwise find nothing
     * to bind.
     */
    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.editorview, this)
    }

    /**
     * The position is the offset where the inserted text starts, and the Spanned is the inserted
     * text captured when it arrived.
     */
    fun interface OnTextAddedListener {
        fun onTextAdded(editable: Editable, position: Int, text: Spanned)
    }

    /**
     * The position is where the removed range began, read from the point marker after the deletion
     * has closed up around it.
     */
    fun interface OnTextRemovedListener {
        fun onTextRemoved(editable: Editable, position: Int, text: Spanned)
    }

    fun interface OnTextChangedListener {
        fun onTextChanged(editable: Editable)
    }

    /**
     * Marker span types: each carries the changed text so afterTextChanged can still reach it once
     * the edit is finished.
     */
    private data class TextAdded(val addedText: Spanned)
    private data class TextRemoved(val removedText: Spanned)

    /**
     * Copy-on-write lists let listeners be added or removed while afterTextChanged is iterating
     * over them.
     */
    private val textChangedListeners = CopyOnWriteArrayList<OnTextChangedListener>()
    private val textAddedListeners = CopyOnWriteArrayList<OnTextAddedListener>()
    private val textRemovedListeners = CopyOnWriteArrayList<OnTextRemovedListener>()

    val editor: EditText = findViewById(R.id.editor)!!

    init {
        editor.inputType = EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS or EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE or EditorInfo.TYPE_CLASS_TEXT
        // Registers this view's three TextWatcher callbacks, which drive the marker-span
        // bookkeeping.
        addTextWatcher(this)

        // Long lines scroll sideways instead of wrapping, so each layout line is one text line.
        editor.setHorizontallyScrolling(true)
    }

    val lineNumbers: LineNumbers = findViewById(R.id.line_numbers)!!

    init {
        lineNumbers.attachEditor(this)
    }

    val absoluteLayout: AbsoluteLayout = findViewById(R.id.absolute_layout)!!

    val highlighter: Highlighter = Highlighter(this)

    /**
     * The setter invalidates the old manager before replacing it, then binds the new one to this
     * view.
     */
    var undoManager: UndoManager = UndoManager(this)
        set(value) {
            field.invalidate()
            field = value
            value.setEditorView(this)
        }

    // spans for matching brackets
    private val matchSpanOne = ForegroundColorSpan(Color.BLUE)
    /**
     * Two separate span objects are needed because setting an already attached span on a Spannable
     * moves it instead of adding a second copy.
     */
    private val matchSpanTwo = ForegroundColorSpan(Color.BLUE)

    init {
        // This runs after lineNumbers is bound, because setTypeface also styles the gutter.
        setTypeface(Typeface.MONOSPACE)
    }

    /**
     * The getter yields a File only for the "file" scheme and null otherwise; the setter stores a
     * "file" Uri whose path is the absolute path.
     */
    var file: File?
        get() = when (uri!!.scheme) {
            "file" -> File(uri!!.path!!)
            else -> null
        }
        set(value) {
            uri = Uri.Builder().scheme("file").path(value!!.absolutePath).build()
        }

    val text: Editable
        get() = editor.text

    val layout: Layout?
        get() = editor.layout

    val firstVisibleLine: Int
        get() = layout?.getLineForVertical(editor.scrollY) ?: -1
    val firstVisibleLineStart: Int
        get() = layout?.getLineStart(firstVisibleLine) ?: -1
    val firstVisibleLineEnd: Int
        get() = layout?.getLineEnd(firstVisibleLine) ?: -1
    /**
     * This uses the bottom edge of the viewport, scrollY plus the height, to find the last line
     * that is at least partly visible.
     */
    val lastVisibleLine: Int
        get() = layout?.getLineForVertical(editor.scrollY + editor.height) ?: -1
    val lastVisibleLineStart: Int
        get() = layout?.getLineStart(lastVisibleLine) ?: -1
    val lastVisibleLineEnd: Int
        get() = layout?.getLineEnd(lastVisibleLine) ?: -1

    /**
     * Reads the entire content into memory before anything changes. OutOfMemoryError is caught
     * separately because it is an Error, not an Exception.
     */
    fun openUri(uri: Uri) {
        try {
            val inputStream: InputStream = context.contentResolver.openInputStream(uri)!!
            val outputStream = ByteArrayOutputStream()
            inputStream.use { copyStream(it, outputStream) }
            // The uri is stored only after reading, so a failed read leaves saves going where the
            // text came from.
            this.uri = uri

            // ByteArrayOutputStream.toString() decodes the bytes with the platform default
            // charset.
            editor.setText(outputStream.toString())

            // The caret goes to the start through AppContext.runOnUiThread.
            AppContext.runOnUiThread { Selection.setSelection(editor.text, 0) }

            // update highlighting
            highlighter.update()
            // reset undo/redo history
            undoManager.clear()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            Toast.makeText(context, "Can't open file as text", Toast.LENGTH_LONG).show()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            Toast.makeText(context, "Can't open file as text", Toast.LENGTH_LONG).show()
        }
    }

    override fun close() {
        highlighter.release()
    }

    /**
     * Encodes the text as UTF-8, the Kotlin default for toByteArray. It returns false if opening
     * or copying throws any Exception, and true otherwise.
     */
    fun save(): Boolean {
        val inputStream = ByteArrayInputStream(text.toString().toByteArray())
        var outputStream: OutputStream? = null
        try {
            // "file" Uris are written directly after their parent directories are created; any
            // other scheme goes through the ContentResolver.
            outputStream = when (uri!!.scheme) {
                "file" -> {
                    val file = file!!
                    file.parentFile.mkdirs()
                    FileOutputStream(file)
                }
                else -> context.contentResolver.openOutputStream(uri!!)
            }

            copyStream(inputStream, outputStream!!)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            return false
        } finally {
            // Both streams are closed whatever happened, and exceptions from closing are ignored.
            try {
                inputStream.close()
                outputStream!!.close()
            } catch (ignored: java.lang.Exception) { }
        }
        return true
    }

    fun setText(text: CharSequence) {
        // Replacing the content of the existing Editable keeps its watchers and spans and reports
        // the change as one edit. For example, replacing "abc" with "xy" gives
        // beforeTextChanged(start 0, count 3, after 2).
        editor.text.also { it.replace(0, it.length, text) }

        AppContext.runOnUiThread { Selection.setSelection(editor.text, 0) }
    }

    fun setTypeface(typeface: Typeface) {
        editor.setTypeface(typeface)
        lineNumbers.setTypeface(typeface)
    }

    fun setTextSize(sp: Float) {
        editor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp)
        lineNumbers.setTextSize(sp)
    }

    /**
     * A single offset collapses the selection to a caret at pos.
     */
    fun setCursorPosition(pos: Int) {
        Selection.setSelection(text, pos)
    }

    fun addTextWatcher(watcher: TextWatcher) {
        editor.addTextChangedListener(watcher)
    }

    fun removeTextWatcher(watcher: TextWatcher) {
        editor.removeTextChangedListener(watcher)
    }

    /**
     * Listeners are called in the main (UI) thread.
     */
    fun addOnTextChangedListener(listener: OnTextChangedListener) {
        textChangedListeners.add(listener)
    }

    fun setSpan(what: Any, start: Int, end: Int, flags: Int) {
        text.setSpan(what, start, end, flags)
    }

    fun setSpan(what: Any, start: Int, end: Int) {
        text.setSpan(what, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Character.toChars yields two chars for supplementary code points; for example, 0x1F600
     * becomes a surrogate pair. Insertion happens at the selection start and leaves any selected
     * text in place.
     */
    fun insertCodePoint(codePoint: Int) {
        val pos = Selection.getSelectionStart(text)
        text.insert(pos, String(Character.toChars(codePoint)))
    }

    fun insertText(string: String) {
        val offset = Selection.getSelectionStart(text)
        text.insert(offset, string)
    }

    fun undo() {
        undoManager.undo()
    }

    fun redo() {
        undoManager.redo()
    }

    /**
     * This only records the pattern and color; applyHighlights hands painting to
     * highlighter.applyAll.
     */
    fun addHighlight(pattern: Pattern, color: Int) {
        val highlight = Highlight(color, pattern)
        // remove an equal highlight first so the new one replaces it
        if (highlights.contains(highlight)) {
            highlights.remove(highlight)
        }
        highlights.add(highlight)
    }

    /**
     * Add a highlight with the specified [Pattern] string which will be compiled
     * to a [Pattern] using [Pattern.compile].
     */
    fun addHighlight(regex: String, color: Int) {
        addHighlight(Pattern.compile(regex), color)
    }

    /**
     * Add a highlight with the specified [Regex]
     */
    fun addHighlight(regex: Regex, color: Int) {
        addHighlight(regex.toPattern(), color)
    }

    /**
     * Apply all currently added highlights.
     */
    fun applyHighlights() {
        highlighter.applyAll()
    }

    /**
     * Clear all highlights which were applied by [applyHighlights].
     */
    fun clearHighlights() {
        highlighter.clearAll()
    }

    /**
     * Places the shared marker view over the given line: it is as wide as this view and as tall as
     * the line, and sits at the line's left edge, shifted by the scroll. It requires a laid-out
     * editor and returns the view for the caller to style.
     */
    fun showLineMarker(line: Int): View {
        val layout = layout!!
        val left = layout.getLineLeft(line).toInt()
        val top = layout.getLineTop(line)

        val bottom = layout.getLineBottom(line)
        val height = bottom - top
        val view: View
        // This is the top of the line shifted into view coordinates: top 40 and scrollY 50 give
        // 40 - 50 = -10.
        val markerTop = top - editor.scrollY
        if (cursorView == null) {
            cursorView = View(context)
        } else {
            // A view that still has a parent cannot be added again, so it is detached before the
            // addView below.
            absoluteLayout.removeView(cursorView)
        }
        view = cursorView!!
        absoluteLayout.addView(
            view,
            AbsoluteLayout.LayoutParams(
                width,
                height,
                left,
                markerTop
            )
        )
        return view
    }

    fun addOnTextAddedListener(listener: OnTextAddedListener) {
        textAddedListeners.add(listener)
    }

    fun addOnTextRemovedListener(listener: OnTextRemovedListener) {
        textRemovedListeners.add(listener)
    }

    fun removeOnTextRemovedListener(listener: OnTextRemovedListener) {
        textRemovedListeners.remove(listener)
    }

    /**
     * The removed text has to be copied here, while it still exists. The zero-width POINT_POINT
     * marker keeps its offset once the range closes. For example, deleting "bc" from "abcd" gives
     * start 1 and count 2, and the marker stays at 1 in "ad".
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        if (count > 0) {
            // remember the removed text
            val removedText = s.subSequence(start, start + count) as Spanned
            // create a marker
            val marker = TextRemoved(removedText)
            // put it at the position where text will be removed
            (s as Spannable).setSpan(marker, start, start, Spannable.SPAN_POINT_POINT)
        }
    }

    /**
     * Replacements reach both callbacks, so one edit can leave both a TextRemoved and a TextAdded
     * marker.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // skip text that already carries exactly one added-text marker
        if (s.length > 0 && text.getSpans(start, start + count, TextAdded::class.java).size == 1) {
            return
        }

        if (count > 0) {
            // get the text which was added
            val addedText = s.subSequence(start, start + count) as Spanned
            // set a marker so the added text can be retrieved in afterTextChanged
            setSpan(TextAdded(addedText), start, start + count)
        }
    }

    /**
     * Scans the whole text, not only the changed range, so any marker still attached is handled
     * here. Text-changed listeners run first and ignore freezeTextListeners.
     */
    override fun afterTextChanged(editable: Editable) {
        // call text changed listeners
        for (listener in textChangedListeners) {
            listener.onTextChanged(editable)
        }

        // update the line numbers
        var addedTextSpans = editable.getSpans(0, editable.length, TextAdded::class.java)
        for (addedTextSpan in addedTextSpans) {
            val pos = editable.getSpanStart(addedTextSpan)
            if (pos == -1) {
                // the span is no longer attached to the text
                continue
            }
            // The marker is detached before the gutter and listeners run, so if a listener edits
            // the text, the nested afterTextChanged does not report it a second time.
            editable.removeSpan(addedTextSpan)
            lineNumbers.insertLines(editable, pos, addedTextSpan.addedText)
            // skip the listeners while they are frozen
            if (freezeTextListeners) {
                continue
            }

            for (listener in textAddedListeners) {
                // Each listener's exception is caught and printed, so one failing listener does
                // not stop the others or the gutter update.
                try {
                    listener.onTextAdded(editable, pos, addedTextSpan.addedText)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Removals are handled after insertions, so for a replacement the gutter gets insertLines
        // before removeLines.
        val removedTextSpans = editable.getSpans(0, editable.length, TextRemoved::class.java)
        for (removedTextSpan in removedTextSpans) {
            val pos = editable.getSpanStart(removedTextSpan)
            editable.removeSpan(removedTextSpan)
            lineNumbers.removeLines(editable, pos, removedTextSpan.removedText)
            // skip the listeners while they are frozen
            if (freezeTextListeners) {
                continue
            }

            for (listener in textRemovedListeners) {
                try {
                    listener.onTextRemoved(editable, pos, removedTextSpan.removedText)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }

        // update highlighting
        highlighter.update()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Posting defers the update until after the current layout pass instead of running it
        // inside the size callback.
        post { highlighter.update() }
    }

    /**
     * The text field of editorview.xml (R.id.editor): hands each selection change to
     * [updateBracketMatch].
     */
    class TextField(context: Context, attrs: AttributeSet?) : EditText(context, attrs) {
        /**
         * The as? cast makes this do nothing when the grandparent is not an EditorView.
         */
        override fun onSelectionChanged(selStart: Int, selEnd: Int) {
            super.onSelectionChanged(selStart, selEnd)
            (parent?.parent as? EditorView)?.updateBracketMatch(selStart, selEnd)
        }
    }

    /**
     * The character just before the caret is tried first and the one at the caret only if that is
     * not a bracket. For example, in "(a)" with the caret at 3, the ')' at 2 is matched.
     */
    fun updateBracketMatch(selectionStart: Int, selectionEnd: Int) {
        if (!matchBracket(selectionStart - 1)) {
            matchBracket(selectionStart)
        }
    }

    /**
     * Tries to match the bracket at [pos], returns `true` if there is a bracket at [pos].
     */
    private fun matchBracket(pos: Int): Boolean {
        val str = text
        if (pos < 0 || pos >= str.length) {
            return false
        }

        // remove previous matched bracket spans
        str.removeSpan(matchSpanOne)
        str.removeSpan(matchSpanTwo)

        val char = str[pos]

        val reference: Char
        val match: Char
        // reference is always the opening character and match the closing one, whichever of the
        // two sits at pos.
        when (char) {
            '{' -> {
                reference = '{'
                match = '}'
            }
            '}' -> {
                reference = '{'
                match = '}'
            }
            '[' -> {
                reference = '['
                match = ']'
            }
            ']' -> {
                reference = '['
                match = ']'
            }
            '(' -> {
                reference = '('
                match = ')'
            }
            ')' -> {
                reference = '('
                match = ')'
            }
            '<' -> {
                reference = '<'
                match = '>'
            }
            '>' -> {
                reference = '<'
                match = '>'
            }
            else -> {
                reference = '\u0000'
                match = '\u0000'
            }
        }

        if (reference == '\u0000' && match == '\u0000') {
            // not a bracket
            return false
        }

        // search forward from an opening bracket, backward from a closing one
        val front = char != match

        // The scan starts next to pos and runs away from it, toward the end for an opening bracket
        // and toward the start for a closing one.
        val range: IntProgression = if (front) pos + 1 until str.length else (pos - 1) downTo 0

        var index = -1
        // Nested pairs raise and lower the level, and the partner is the first character that
        // takes it to -1. For "((a))" from pos 0: index 1 gives 1, index 3 gives 0, and index 4
        // gives -1.
        var level = 0
        for (i in range) {
            if (front) {
                if (str[i] == reference) {
                    level++
                } else if (str[i] == match) {
                    level--
                }
            } else {
                if (str[i] == reference) {
                    level--
                } else if (str[i] == match) {
                    level++
                }
            }

            if (level == -1) {
                // match found
                index = i
                break
            }
        }

        // This still returns true, because the caller only needs to know that a bracket was
        // present; the old marks are already gone.
        if (index == -1) {
            // no matching bracket, return
            return true
        }

        // The bracket pair is ordered so that matchSpanOne always sits on the earlier character.
        val refPos = if (pos < index) pos else index
        val matchPos = if (pos < index) index else pos

        // everything is set, so mark the matching bracket
        str.setSpan(matchSpanOne, refPos, refPos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        str.setSpan(matchSpanTwo, matchPos, matchPos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        return true
    }
}
