/*
 * Breadcrumb bar: setNode walks up a node's parent chain and shows one clickable entry per node,
 * from the topmost ancestor down to the node, inside a horizontal scroller. A click on an entry
 * passes that entry's node to the single registered OnNodeClickedListener, which NodeList answers
 * by opening it. The bar hides itself when the node has no parent.
 */
package com.evretor.tree

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evretor.app.R
import java.util.Stack

class PathView : FrameLayout, View.OnClickListener {
    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    /**
     * Each entry keeps its node so onClick can get it back from the clicked view.
     */
    private inner class NodeView(context: Context, val node: Node) : FrameLayout(context) {
        private val nameView: TextView

        fun hideArrow() {
            val arrow = findViewById<ImageView>(R.id.arrow)!!
            arrow.visibility = GONE
        }

        init {
            layoutParams = LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT, 1f
            )

            val inflater = context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater

            inflater.inflate(R.layout.pathnodeview, this)
            nameView = findViewById(R.id.node_name)!!
            nameView.text = node.getName()
        }
    }

    interface OnNodeClickedListener {
        fun onNodeClicked(node: Node)
    }

    private var nodeClickedListener: OnNodeClickedListener? = null
    private val scroller: HorizontalScrollView
    private val content: LinearLayout

    fun setOnNodeClickedListener(listener: OnNodeClickedListener) {
        nodeClickedListener = listener
    }

    fun setNode(node: Node) {
        content.removeAllViews()
        // The stack reverses the upward walk so that popping yields the topmost ancestor first.
        // Example: c under b under a pushes c, b, a and pops a, b, c.
        val nodes = Stack<Node>()
        var current: Node? = node

        while (current != null) {
            nodes.push(current)
            current = current.getParent()
        }

        // A single node means it has no parent, so there is nothing to show.
        if (nodes.size == 1) {
            visibility = GONE
        } else {
            visibility = VISIBLE

            while (!nodes.isEmpty()) {
                val n = nodes.pop()
                val v = NodeView(context, n)
                v.setOnClickListener(this)

                // The last entry popped is the node passed in, and no arrow follows it.
                if (nodes.isEmpty()) {
                    v.hideArrow()
                }

                content.addView(v)
            }

            // Posted so the scroll runs after the new entries are laid out, which keeps the
            // deepest entry in view.
            scroller.post { scroller.fullScroll(HorizontalScrollView.FOCUS_RIGHT) }
        }
    }

    override fun onClick(view: View) {
        // Only NodeViews are given this listener, so the cast holds.
        nodeClickedListener?.onNodeClicked((view as NodeView).node)
    }

    /**
     * Runs for both constructors.
     */
    init {
        layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        )

        val inflater = context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater

        inflater.inflate(R.layout.pathview, this)
        scroller = findViewById(R.id.path_scroller)!!
        content = findViewById(R.id.path_content)!!
    }
}
