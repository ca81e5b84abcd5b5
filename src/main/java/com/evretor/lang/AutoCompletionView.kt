/*
 * List row of fixed height that shows a Node through the view the node builds for itself, and
 * reports clicks on that view as clicks on the row.
 */
package com.evretor.lang

import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.FrameLayout
import com.evretor.app.core.AppContext
import com.evretor.app.util.dipToPx
import com.evretor.tree.Node

class AutoCompletionView(
    private val appContext: AppContext,
    menu: AutoCompletionMenu
) : FrameLayout(appContext.context) {
    private var currentNode: Node? = null
    /**
     * Throws if read before any setNode call.
     */
    val node: Node
        get() = currentNode!!
    private var clickListener: View.OnClickListener? = null

    constructor(
        appContext: AppContext,
        menu: AutoCompletionMenu,
        node: Node
    ) : this(appContext, menu) {
        this.setNode(node)
    }

    init {
        // Rows are 40 dp tall and span the list width.
        val h = dipToPx(getContext(), 40).toInt()
        this.setLayoutParams(AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h))
    }

    /**
     * Each call builds a new child from node.asView and replaces the old one, so a recycled row
     * shows only its current node.
     */
    fun setNode(node: Node) {
        this.currentNode = node
        val v = node.asView(appContext)
        v.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The row, not the child, is passed on, so the list can cast it and read node.
                if (clickListener != null) clickListener!!.onClick(this@AutoCompletionView)
            }
        })
        this.removeAllViews()
        this.addView(v)
    }

    /**
     * Stored instead of registered on the frame, so only clicks on the node's child view reach the
     * listener.
     */
    override fun setOnClickListener(listener: View.OnClickListener?) {
        clickListener = listener
    }
}
