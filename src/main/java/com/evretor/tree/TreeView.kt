/*
 * Shows a Node tree as one flat vertical column of ChildView rows that scrolls both ways.
 * expandNode inserts a row's sorted children right below it, one nesting level deeper, and
 * collapseNode removes those rows again. childViews maps each node to its row, and childrenByNode
 * records which children each expanded node inserted; both must stay in step with the container.
 * Rows are sorted by the comparator if one is set and by natural order otherwise, so setComparator
 * only affects later setRoots or expandNode calls. Clicks and long presses hand the ChildView to
 * the listeners.
 */
package com.evretor.tree

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.evretor.app.core.AppContext
import java.util.Collections

class TreeView(var appContext: AppContext) : ScrollView(appContext.context),
        View.OnClickListener, View.OnLongClickListener {

    /**
     * Star-projected, so each use casts it to Comparator<in Node>.
     */
    private var comparator: Comparator<out Node>? = null
    private var roots: ArrayList<Node>? = null
    private var onNodeClickListener: OnNodeClickListener? = null
    private var onNodeLongClickListener: OnNodeLongClickListener? = null
    private val childViews: HashMap<Node, ChildView> = HashMap()
    /**
     * Holds the unsorted collection from getChildren; collapseNode uses it to find the rows to
     * remove.
     */
    private val childrenByNode: HashMap<Node, Collection<Node>> = HashMap()
    private val container = LinearLayout(context)

    fun setComparator(comparator: Comparator<out Node>) {
        this.comparator = comparator
    }

    fun setRoots(roots: Collection<Node>) {
        this.roots = ArrayList(roots)

        if (comparator == null) {
            // With no comparator, Node's natural ordering is used.
            Collections.sort(this.roots!!)
        } else {
            Collections.sort(this.roots!!, comparator as Comparator<in Node>)
        }

        container.removeAllViews()

        for (node in this.roots!!) {
            val view = ChildView(this, node)
            childViews[node] = view
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
            container.addView(view)

            // A single root is expanded right away.
            if (this.roots!!.size == 1) {
                view.expand()
            }
        }
    }

    fun expandNode(childView: ChildView) {
        val node = childView.node
        val children = node.getChildren()
        val childrenArrayList = ArrayList<Node>()
        childrenArrayList.addAll(children)

        if (comparator == null) {
            Collections.sort(childrenArrayList)
        } else {
            Collections.sort(childrenArrayList, comparator as Comparator<in Node>)
        }

        childrenByNode[node] = children
        // Insertion starts just below the expanded row, and index++ keeps the children in sorted
        // order. Example: for a row at 2 with children x and y, they land at 3 and 4, and later
        // rows move down.
        var index = container.indexOfChild(childView) + 1

        for (child in childrenArrayList) {
            val view = ChildView(this, child)
            childViews[child] = view
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
            // One deeper than the expanded row.
            view.nesting = childView.nesting + 1
            container.addView(view, index++)
        }
    }

    fun collapseNode(childView: ChildView) {
        val node = childView.node
        val children = childrenByNode[node]

        // A node with no entry, never expanded or already collapsed, is left as it is.
        if (children != null) {
            for (child in children) {
                val view = childViews[child]

                if (view != null) {
                    // Each child row is collapsed before removal, and a child with no row in
                    // childViews is skipped.
                    view.collapse()
                    childViews.remove(child)
                    container.removeView(view)
                }
            }

            childrenByNode.remove(node)
        }
    }

    fun setOnNodeClickListener(listener: OnNodeClickListener) {
        onNodeClickListener = listener
    }

    fun setOnNodeLongClickListener(listener: OnNodeLongClickListener) {
        onNodeLongClickListener = listener
    }

    override fun onClick(view: View) {
        onNodeClickListener?.onNodeClick(view as ChildView)
    }

    override fun onLongClick(view: View): Boolean {
        // The long press is reported as handled even when no listener is set.
        onNodeLongClickListener?.onNodeLongClick(view as ChildView)
        return true
    }

    init {
        // ScrollView, then HorizontalScrollView, then the vertical container; this nesting gives
        // scrolling in both directions, and fill viewport stretches each level to its parent.
        isFillViewport = true
        val scroller = HorizontalScrollView(context)
        scroller.isFillViewport = true
        addView(scroller)
        container.orientation = LinearLayout.VERTICAL
        scroller.addView(container)
    }
}
