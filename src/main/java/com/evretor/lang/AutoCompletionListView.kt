/*
 * Dropdown list for the completion popup: each Node in the current list becomes a row view, and a
 * click on any row hands that row's node to the registered selection listener. setCompletions
 * swaps in a fresh adapter. Rows are recycled by binding them to a new node, and each keeps the
 * click wiring set when it was first built.
 */
package com.evretor.lang

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import com.evretor.app.core.AppContext
import com.evretor.tree.Node

class AutoCompletionListView(
    private val appContext: AppContext,
    private val menu: AutoCompletionMenu
) : ListView(appContext.context), View.OnClickListener {
    /**
     * Only one listener is held; a later set replaces it, and with none set clicks are ignored.
     */
    private var onAutoCompletionSelectedListener: AutoCompletionMenu.OnAutoCompletionSelectedListener? = null

    init {
        super.setBackgroundColor(Color.WHITE)
        this.setDivider(null)
        this.setDividerHeight(0)
        // White, without dividers and not focusable, so the list itself does not take focus.
        this.setFocusable(false)
    }

    fun setCompletions(completions: List<Node>) {
        this.setAdapter(AutoCompletionAdapter(completions))
    }

    fun setOnAutoCompletionSelectedListener(listener: AutoCompletionMenu.OnAutoCompletionSelectedListener) {
        onAutoCompletionSelectedListener = listener
    }

    /**
     * Clicks arrive only from rows the adapter wired to this list, so v is always an
     * AutoCompletionView carrying its bound node.
     */
    override fun onClick(v: View) {
        val autoCompletionView = v as AutoCompletionView
        if (onAutoCompletionSelectedListener != null) onAutoCompletionSelectedListener!!.onAutoCompletionSelected(
            autoCompletionView.node
        )
    }

    private inner class AutoCompletionAdapter(private val completions: List<Node>) : BaseAdapter() {

        override fun getCount(): Int {
            return completions.size
        }

        override fun getItem(index: Int): Any {
            return completions[index]
        }

        /**
         * Ids are just the row positions, e.g. position 3 gives id 3.
         */
        override fun getItemId(id: Int): Long {
            return id.toLong()
        }

        /**
         * A fresh row gets this list as click listener. A recycled row already has it and only
         * gets the new node, so each shown row reports the node at its current position.
         */
        override fun getView(index: Int, v: View?, p: ViewGroup): View {
            val n = completions[index]
            if (v == null) {
                val view = AutoCompletionView(appContext, menu, n)
                view.setOnClickListener(this@AutoCompletionListView)
                return view
            } else {
                val tv = v as AutoCompletionView
                tv.setNode(n)
                return tv
            }
        }

        override fun isEmpty(): Boolean {
            return completions.isEmpty()
        }
    }
}
