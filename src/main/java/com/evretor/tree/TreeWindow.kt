/*
 * Shows a TreeView inside a window: init creates it, makes this window its click and long-click
 * listener, sets it as content and reapplies any stored comparator. The later setters forward to
 * that view, so they need init to have run first.
 */
package com.evretor.tree

import android.view.View
import com.evretor.app.ui.Window
import java.io.Serializable
import java.util.Comparator

open class TreeWindow : Window(), OnNodeClickListener, OnNodeLongClickListener {
    @Transient
    protected var treeView: TreeView? = null
    private var comparator: Comparator<out Node>? = null

    override fun init() {
        setTitle("Tree")
        treeView = TreeView(getAppContext())
        treeView!!.setOnNodeClickListener(this)
        treeView!!.setOnNodeLongClickListener(this)
        setContent(treeView!!)
        if (comparator != null) {
            treeView!!.setComparator(comparator!!)
        }
    }

    internal override fun onRestore() {

    }

    fun setComparator(
        comparator: Comparator<out Node>,
    ) {
        // Only Serializable comparators are kept, since this field, unlike the transient treeView,
        // stays with the window.
        if (comparator !is Serializable) {
            throw IllegalArgumentException(comparator.javaClass.simpleName + " is not Serializable")
        }
        this.comparator = comparator
        treeView!!.setComparator(comparator)
    }

    fun setRoots(nodes: Collection<out Node>) {
        treeView!!.setRoots(nodes)
    }

    /**
     * Wraps the single root in a one-element list for setRoots.
     */
    fun setRoot(root: Node) {
        val list = ArrayList<Node>()
        list.add(root)
        setRoots(list)
    }

    fun open(root: Node) {
        setRoot(root)
        open()
    }

    override fun onNodeClick(view: View) {

    }

    override fun onNodeLongClick(view: View) {
        
    }

    companion object {
        private const val serialVersionUID = 0L
    }
}
