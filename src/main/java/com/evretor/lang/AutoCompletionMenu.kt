/*
 * Popup that lists member completions for the text after a '.' in the editor and narrows them as
 * the user types. show() records the '.' offset and the full list and sizes the popup;
 * showAtCursor() then drops it below that line's marker view. Every editor text change filters
 * again by the characters between the '.' and the selection start, then hides or reshows the
 * popup. Two flags track whether the popup is shut off until the next show() and whether a choice
 * was already delivered. Picking a row dismisses the popup and passes the node on.
 */
package com.evretor.lang

import android.content.Context
import android.text.Editable
import android.text.Selection
import android.view.View
import android.widget.PopupWindow
import com.evretor.app.core.AppContext
import com.evretor.app.util.dipToPxFloat
import com.evretor.editor.EditorView
import com.evretor.java.index.JavaNode
import com.evretor.tree.Node

class AutoCompletionMenu(
    private val appContext: AppContext,
    private val editorView: EditorView
) : PopupWindow(
    appContext.context
), EditorView.OnTextChangedListener {
    private val listView: AutoCompletionListView
    /**
     * Offset of the '.' that started completion; filtering only runs while the character there is
     * still '.'.
     */
    private var anchorOffset = 0
    /**
     * Full list from the last show(); every filter starts from it, so deleting typed characters
     * widens the list again.
     */
    private var completions: List<JavaNode>? = null

    // Set when the popup is dismissed or the typed text no longer fits; text changes are then ignored until show() is called again.
    private var suppressed = false

    // Guards against delivering more than one selection per show() call.
    private var selected = false

    val context: Context
        get() = appContext.context

    interface OnAutoCompletionSelectedListener {
        fun onAutoCompletionSelected(node: Node)
    }

    private var onAutoCompletionSelectedListener: OnAutoCompletionSelectedListener? = null

    init {
        editorView.addOnTextChangedListener(this)

        listView = AutoCompletionListView(
            appContext,
            this
        )
        listView.setOnAutoCompletionSelectedListener(object : OnAutoCompletionSelectedListener {
            override fun onAutoCompletionSelected(e: Node) {
                // The first pick per show() wins; dismiss() then sets suppressed, so later typing
                // cannot reopen the popup.
                if (selected) return
                selected = true
                this@AutoCompletionMenu.dismiss()
                if (onAutoCompletionSelectedListener != null) onAutoCompletionSelectedListener!!.onAutoCompletionSelected(
                    e
                )
            }
        })

        contentView = listView
        this.isOutsideTouchable = true
        // The popup still lets the input method work, so the keyboard stays usable while it is
        // open.
        this.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED)
    }

    /**
     * Resets both flags and sizes the popup to the editor width but displays nothing;
     * showAtCursor() must be called to show it.
     */
    fun show(anchorOffset: Int, completions: List<JavaNode>) {
        this.suppressed = false
        this.selected = false
        this.anchorOffset = anchorOffset
        this.completions = completions
        listView.setCompletions(completions)

        this.width = editorView.width
        this.height = this.computeHeight(completions.size)
    }


    /**
     * Height is 50 dp per row, capped at the smaller of root height / 2.5 and 200 dp. With a 1000
     * px root, where 200 dp = 600 px and 50 dp = 150 px, two rows give min(300, 400) = 300 px,
     * while four rows stop at 400.
     */
    private fun computeHeight(items: Int): Int {
        val root = appContext.getActivity().getRootLayout()
        val rootHeight = root.height
        val maxHeight = Math.min(rootHeight / 2.5f, dipToPxFloat(context, 200f))
        return Math.min(dipToPxFloat(context, 50f) * items, maxHeight).toInt()
    }

    /**
     * Does nothing while suppressed or with an empty list, and completions must already be set by
     * show(). An open popup is hidden without suppressing. The posted block then filters against
     * the text at run time and shows the popup only if some completion still matches.
     */
    fun showAtCursor() {
        if (this.suppressed) return
        val completions = completions
        if (completions!!.isEmpty()) return
        if (this.isShowing) this.hidePopup()
        val v = this.getLineView(anchorOffset)
        v.post {
            if (updateCompletions()) {
                showAsDropDown(v)
            }
        }
    }

    /**
     * Any dismissal, including an outside touch or a pick, shuts off reopening until the next
     * show(); hidePopup() closes without setting that flag.
     */
    override fun dismiss() {
        super.dismiss()
        this.suppressed = true
    }

    fun hidePopup() {
        super.dismiss()
    }

    /**
     * Requires the editor to have a layout; the offset's line is turned into the marker view the
     * popup anchors to.
     */
    private fun getLineView(offset: Int): View {
        val layout = editorView.layout
        val line = layout!!.getLineForOffset(offset)
        return editorView.showLineMarker(line)
    }


    fun setOnAutoCompletionSelectedListener(listener: OnAutoCompletionSelectedListener) {
        onAutoCompletionSelectedListener = listener
    }

    /**
     * Ignored once suppressed. Otherwise a failed filter hides an open popup and a successful one
     * reopens a hidden one, while a visible popup with matches just keeps its narrowed list.
     */
    override fun onTextChanged(e: Editable) {
        if (this.suppressed) {
            return
        }
        val valid = this.updateCompletions()
        if (!valid && this.isShowing) {
            this.hidePopup()
        } else if (valid && !this.isShowing) {
            this.showAtCursor()
        }
    }

    /**
     * Takes the text from just after the '.' up to the selection start as prefix. For "list.ad"
     * with the caret after "ad", it keeps names starting with "ad" and returns true if any remain.
     * A '(' in the prefix, as in "add(", or a missing '.' at the anchor suppresses the popup; an
     * exception, such as an offset outside the text, only returns false without suppressing.
     */
    private fun updateCompletions(): Boolean {
        try {
            val text = editorView.text
            if (text[anchorOffset] == '.') {
                val prefix = text.subSequence(
                    anchorOffset + 1,
                    Selection.getSelectionStart(text)
                ).toString()
                if (prefix.indexOf('(') != -1) {
                    this.suppressed = true
                    return false
                }
                val newCompletions: MutableList<JavaNode> =
                    ArrayList()
                for (n in completions!!) {
                    // Index 0 means a case-sensitive prefix match; an empty prefix keeps every
                    // completion.
                    if (n.getName().indexOf(prefix) == 0) {
                        newCompletions.add(n)
                    }
                }
                // Only the shown list is narrowed; completions keeps the full set.
                listView.setCompletions(newCompletions)
                return newCompletions.size > 0
            } else {
                this.suppressed = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }
}
