/*
 * Works out Java member completions on a worker thread and shows them in an AutoCompletionMenu.
 * requestCompletion records the cursor position and a copy of the editor text, then starts or
 * interrupts the worker. The worker's run loop calls computeSuggestions, which marks the cursor
 * with a span, blanks strings and strips comments, and splits the expression before the cursor
 * with OperandLexer. OperandParser resolves that expression against the JavaContext indexes, and
 * the owner's members are filtered by access and sorted. Results are shown on the view's thread
 * through editorView.post.
 */
package com.evretor.java.autocompletion

import android.text.Spannable
import android.text.SpannableStringBuilder
import com.evretor.app.core.AppContext
import com.evretor.editor.EditorView
import com.evretor.editor.blankStringLiterals
import com.evretor.editor.getClassName
import com.evretor.editor.getPackageName
import com.evretor.editor.getParentPackage
import com.evretor.editor.stripComments
import com.evretor.java.index.CollectivePackage
import com.evretor.java.index.JavaClass
import com.evretor.java.index.JavaConstructor
import com.evretor.java.index.JavaContext
import com.evretor.java.index.JavaIndex
import com.evretor.java.index.JavaNode
import com.evretor.java.index.JavaPackage
import com.evretor.lang.AutoCompletionMenu
import java.io.Closeable
import java.util.Collections

class AutoCompletionEngine(appContext: AppContext, private val editorView: EditorView) : Closeable, Runnable {
    companion object {
        private const val TAG = "AutoCompletionEngine"
    }

    private var text: String? = null
    private val worker = Thread(this)
    private var running = true
    private val context = JavaContext()
    /**
     * Stays -1 until the first requestCompletion, and run waits instead of computing while it
     * holds that value.
     */
    private var position = -1
    private val menu = AutoCompletionMenu(appContext, editorView)

    /**
     * Registers each given index with the context, in argument order.
     */
    constructor(appContext: AppContext, editorView: EditorView, vararg indexes: JavaIndex) : this(
        appContext,
        editorView
    ) {
        for (index in indexes) {
            context.addIndex(index)
        }
    }

    fun computeSuggestions(): List<JavaNode>? {
        return try {
            val working = SpannableStringBuilder(text)
            val marker = Any()
            // The one-character span marks the cursor, so its start still gives the cursor's place
            // after blankStringLiterals and stripComments change the text. If the span is gone,
            // its start is -1 and no suggestions are made.
            working.setSpan(marker, position, position + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            blankStringLiterals(working)
            stripComments(working)
            val text = working.toString()
            val splitPoint = working.getSpanStart(marker)
            if (splitPoint == -1) return null
            val operands = OperandLexer.splitOperands(splitPoint, text)
            val parser = OperandParser(context, splitPoint, text)
            var owner = parser.parse(ArrayList(operands)) ?: return null
            // A plain JavaPackage from the parser is swapped for the node the context holds under
            // the same qualified name. A CollectivePackage is used as returned.
            if (owner is JavaPackage && owner !is CollectivePackage) {
                owner = context.findByQualifiedName(owner.getQualifiedName()) as JavaNode
            }
            val suggestions = ArrayList<JavaNode>()
            when (owner) {
                is JavaClass -> {
                    suggestions.addAll(owner.allMembers())
                }
                else -> {
                    suggestions.addAll(owner.getChildSet())
                }
            }

            filterCandidates(suggestions, text)
            // Sorts by JavaNode's natural ordering.
            Collections.sort(suggestions)
            suggestions
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    fun setOnAutoCompletionSelectedListener(listener: AutoCompletionMenu.OnAutoCompletionSelectedListener) {
        menu.setOnAutoCompletionSelectedListener(listener)
    }

    fun requestCompletion(position: Int) {
        if (!running) return
        menu.dismiss()
        this.position = position
        text = editorView.text.toString()
        // The worker starts on the first request. Later requests interrupt it, which wakes it from
        // waitForRequest or, during a computation, makes run drop that result.
        if (worker.state == Thread.State.NEW) {
            worker.start()
        } else {
            worker.interrupt()
        }
    }

    override fun run() {
        while (running) {
            if (position == -1) {
                waitForRequest()
                continue
            }
            val suggestions: List<JavaNode>? = computeSuggestions()
            // Thread.interrupted also clears the flag. A request that arrives during
            // computeSuggestions therefore makes the loop compute again with the new text and
            // position, instead of showing stale suggestions.
            if (Thread.interrupted()) continue
            if (suggestions == null || suggestions.isEmpty()) {
                waitForRequest()
                continue
            }
            editorView.post {
                menu.show(
                    position,
                    suggestions
                )
                menu.showAtCursor()
            }
            waitForRequest()
        }
    }

    private fun waitForRequest() {
        try {
            // wait needs this object's monitor. requestCompletion and close end the wait by
            // interrupting the worker.
            synchronized(this) {
                (this as java.lang.Object).wait()
            }
        } catch (e: InterruptedException) {
            // Continue
        }
    }

    override fun close() {
        // Cleared before the interrupt, so the woken worker sees it and leaves its loop. Later
        // requestCompletion calls return at once.
        running = false
        worker.interrupt()
    }

    /**
     * Drops constructors and keeps packages and public nodes. Any other member is kept only if the
     * class named by the editor text declares it, or if it is package-accessible in that text's
     * package. With package com.a and class B, a package-accessible com.a.C.x is kept and a
     * non-public com.b.D.y is removed.
     */
    private fun filterCandidates(suggestions: ArrayList<JavaNode>, text: String) {
        val i = suggestions.iterator()
        while (i.hasNext()) {
            val node = i.next()
            if (node is JavaConstructor) {
                i.remove()
                continue
            } else if (node is JavaPackage) {
                continue
            } else if (node.isPublic) {
                continue
            }
            val ownerName = getParentPackage(node.getQualifiedName())
            if (ownerName == (getPackageName(text) + "." + getClassName(text))) {
                continue
            }
            val packageName = getParentPackage(ownerName!!)
            if (packageName != null) {
                if (packageName == getPackageName(text) && node.isPackageAccessible) {
                    continue
                }
            }
            i.remove()
        }
    }


}
