/*
 * Shows one tree node as a row: an indent that widens with nesting, an expand button and a holder
 * for the node's own view. The row and the button both report clicks to onClick, which toggles
 * expansion through the owning TreeView, so the node must be bound before any click because the
 * getter throws while unbound.
 */
package com.evretor.tree

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Space
import com.evretor.app.R
import com.evretor.app.core.AppContext
import com.evretor.app.util.dipToPx

class ChildView(private val treeView: TreeView) : FrameLayout(treeView.context), View.OnClickListener {
    val appContext: AppContext = treeView.appContext
    private val expandButton: ImageButton
    private val nodeViewHolder: FrameLayout
    private var boundNode: Node? = null
    private val nestingView: Space
    var nesting = 0
        set(nesting) {
            field = nesting
            // The width is 30 dp per level, passed through dipToPx, so nesting 2 gives 60 dp.
            nestingView.layoutParams = LinearLayout.LayoutParams(
                dipToPx(context, 30 * field).toInt(), 0
            )
        }
    private var expanded = false
    private var clickListener: View.OnClickListener? = null

    init {
        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The layout is inflated before the lookups below, which throw if an id is missing from
        // it.
        inflater.inflate(R.layout.childview, this)
        expandButton = findViewById(R.id.expand_button)!!
        expandButton.setOnClickListener(this)
        nestingView = findViewById(R.id.node_nesting)!!
        nodeViewHolder = findViewById(R.id.node_view_holder)!!
        // This calls super because the override below only stores the external listener.
        super.setOnClickListener(this)
    }

    constructor(treeView: TreeView, node: Node) : this(treeView) {
        // This runs after init, so the holder and the button already exist when the setter uses
        // them.
        this.node = node
    }

    var node: Node
        get() = boundNode!!
        set(node) {
            boundNode = node
            setNode(this, node)
            val view = node.asView(appContext)
            nodeViewHolder.addView(view)
            // Leaf nodes keep the button's space but hide it, so rows stay aligned.
            if (!node.hasChildren()) {
                expandButton.visibility = View.INVISIBLE
            }
        }

    override fun onClick(v: View) {
        if (!node.hasChildren() && clickListener != null) {
            clickListener!!.onClick(this)
        }
        if (!expanded) {
            expand()
        } else {
            collapse()
        }
    }

    fun expand() {
        treeView.expandNode(this)
        expandButton.setImageResource(R.drawable.ic_expand_less_48dp)
        expanded = true
    }

    fun collapse() {
        treeView.collapseNode(this)
        expandButton.setImageResource(R.drawable.ic_expand_more_48dp)
        expanded = false
    }

    // Clicks are routed through onClick; the listener is only invoked for leaf nodes
    override fun setOnClickListener(l: View.OnClickListener?) {
        clickListener = l
    }

}
