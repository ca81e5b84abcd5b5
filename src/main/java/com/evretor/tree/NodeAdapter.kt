/*
 * Feeds a ListView with the children of one current node, loaded off the UI thread. open and
 * refresh start a background task that filters and sorts the children, then posts the result to
 * the UI thread and tells the listeners; a load slower than 500 ms first sends a loading notice.
 * When root is set, an extra first row shows the current node's parent and positions shift by one.
 * Selection lives in selectedNodes and is drawn in getView and directly on visible rows.
 */
package com.evretor.tree

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import com.evretor.app.R
import com.evretor.app.core.AppContext
import com.evretor.app.util.getChildViews
import com.evretor.app.util.isMainThread
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

open class NodeAdapter(nodeList: NodeList) : BaseAdapter() {
    val appContext = nodeList.appContext
    private val listView = nodeList.listView
    var currentNode: Node = EmptyNode()
        private set
    val currentParent: Node?
        get() = currentNode.getParent()
    /**
     * root is only ever checked for null: when it is set, the list gains the parent row at
     * position 0.
     */
    open val root: Node? = null
    protected open val children = ArrayList<Node>()
    val selectedNodes = HashSet<Node>()
    private var filter: NodeFilter? = null
    /**
     * The default is Node.compareTo, that is, case-insensitive name order.
     */
    private var comparator: Comparator<Node> = Comparator { o1, o2 -> o1.compareTo(o2) }

    fun setFilter(filter: NodeFilter?) {
        this.filter = filter
    }

    private var loadingListener: OnNodeLoadingListener? = null
    fun setLoadingListener(loadingListener: OnNodeLoadingListener?) {
        this.loadingListener = loadingListener
    }

    val onNodeLoadingListener: OnNodeLoadingListener?
        get() = loadingListener

    private var openedListener: OnNodeOpenedListener? = null
    fun setOpenedListener(openedListener: OnNodeOpenedListener?) {
        this.openedListener = openedListener
    }

    val onNodeOpenedListener: OnNodeOpenedListener?
        get() = openedListener
    private var openFailedListener: OnOpenFailedListener? = null
    fun setOpenFailedListener(openFailedListener: OnOpenFailedListener?) {
        this.openFailedListener = openFailedListener
    }

    val onOpenFailedListener: OnOpenFailedListener?
        get() = openFailedListener
    private var loadFuture: Future<*>? = null
    /**
     * This is true from the moment a loader posts its result until that post runs on the UI
     * thread.
     */
    private var loading = false
    private val isLoading: Boolean
        get() = loadFuture.let { it != null && !it.isDone }

    fun open(node: Node) {
        // A result post is queued, and re-posting puts this open behind it, so the old node's
        // children are not appended after the clear below.
        if (loading) {
            AppContext.runOnUiThread { open(node) }
            return
        }
        if (isLoading) {
            // This interrupts the running loader, which then reports failure instead of posting
            // its list.
            loadFuture!!.cancel(true)
        }
        currentNode = node
        children.clear()
        notifyDataSetChanged()
        loadFuture = AppContext.runInBackground { loadChildren(node) }
        // The caller blocks for up to 500 ms: a faster load shows no loading notice, and a slower
        // one triggers it.
        try {
            loadFuture!!.get(500, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            notifyNodeLoading(node)
        }
    }

    private fun loadChildren(node: Node) {
        val list = ArrayList<Node>()
        try {
            // Any exception from reading the children, filtering or sorting is printed and
            // reported to the failure listener, and nothing is posted.
            list.addAll(getFilteredChildren(node, filter))
            list.sortWith(comparator)
        } catch (e: Exception) {
            e.printStackTrace()
            notifyOpenFailed(node, e)
            return
        }
        // The check clears the interrupt flag, and a cancelled loader reports an
        // InterruptedException instead of its list.
        if (Thread.interrupted()) {
            notifyOpenFailed(node, InterruptedException())
            return
        }
        loading = true
        AppContext.runOnUiThread {
            // The results are appended to the list that open cleared before starting this load.
            children.addAll(list)
            notifyDataSetChanged()
            notifyNodeOpened(node)
            loading = false
        }
    }

    private var refreshPending = false
    fun refresh(force: Boolean = false) {
        // The posted call passes force to get past the pending flag it was queued under.
        if (force) {
            refreshPending = false
        } else if (refreshPending) {
            return
        }
        if (!isMainThread()) {
            // The check and set happen under the lock, so three background calls before the UI
            // thread runs yield one posted refresh(true).
            synchronized(this) {
                if (refreshPending) {
                    return
                }
                refreshPending = true
                AppContext.runOnUiThread { refresh(true) }
            }
            return
        }
        if (isLoading) {
            loadFuture!!.cancel(true)
        }
        loadFuture = AppContext.runInBackground { refreshInBackground() }
        try {
            loadFuture!!.get(500, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            notifyNodeLoading(currentNode)
        }
    }

    private fun refreshInBackground() {
        val list = ArrayList<Node>()
        try {
            // A failure while filtering or sorting is reported, and the list is left as it was.
            list.addAll(getFilteredChildren(currentNode, filter))
            list.sortWith(comparator)
        } catch (e: Exception) {
            notifyOpenFailed(currentNode, e)
            return
        }
        if (Thread.interrupted()) {
            notifyOpenFailed(currentNode, InterruptedException())
            return
        }
        loading = true
        AppContext.runOnUiThread {
            // Unlike loadChildren, this replaces the list wholesale, since nothing cleared it
            // beforehand.
            children.clear()
            children.addAll(list)
            notifyDataSetChanged()
            notifyNodeOpened(currentNode)
            loading = false
        }
    }

    fun addNode(node: Node) {
        children.add(node)
        notifyDataSetChanged()
    }

    fun clear() {
        currentNode = EmptyNode()
        selectedNodes.clear()
        children.clear()
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val node = getNode(position)
        val view = node.asView(appContext, convertView)
        setNode(view, node)
        // The selection colour is reapplied from selectedNodes each time a row is bound, which
        // covers rows that were off-screen when select or deselect ran.
        if (selectedNodes.contains(node)) {
            view.setBackgroundResource(android.R.color.holo_blue_light)
        } else {
            view.setBackgroundResource(R.drawable.state_selector)
        }
        return view
    }

    open fun getNode(position: Int): Node {
        return if (root != null) {
            if (position == 0) {
                // With root set and 3 children, the count is 4: position 0 is the parent and
                // position 2 is children[1]. This throws if the current node has no parent.
                currentParent!!
            } else {
                children[position - 1]
            }
        } else {
            children[position]
        }
    }

    override fun getItem(position: Int): Any {
        return getNode(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return if (root != null) children.size + 1 else children.size
    }

    fun indexOfNode(node: Node): Int {
        return if (root == null) {
            children.indexOf(node)
        } else {
            if (currentParent == node) {
                return 0
            }
            // A miss gives -1 + 1 = 0, which would clash with the parent row, so it is mapped back
            // to -1.
            val index = children.indexOf(node) + 1
            if (index == 0) -1 else index
        }
    }

    open fun select(node: Node) {
        // The parent row at index 0 can't be selected.
        if (root != null && indexOfNode(node) == 0) {
            return
        }
        if (selectedNodes.contains(node)) {
            return
        }
        selectedNodes.add(node)
        // Only a visible row is recoloured here; off-screen rows pick up the colour in getView.
        findViewFor(node)?.apply {
            setBackgroundResource(android.R.color.holo_blue_light)
        }
    }

    fun deselect(node: Node) {
        selectedNodes.remove(node)
        findViewFor(node)?.apply {
            setBackgroundResource(R.drawable.state_selector)
        }
    }

    fun hasSelection(): Boolean {
        return !selectedNodes.isEmpty()
    }

    fun isSelected(node: Node): Boolean {
        return selectedNodes.contains(node)
    }

    fun findViewFor(node: Node): View? {
        // Only the list's child views are scanned, so nodes scrolled out of view give null.
        for (v in listView.getChildViews()) {
            if (v.tag == node) {
                return v
            }
        }
        return null
    }

    private fun notifyNodeLoading(node: Node) {
        AppContext.runOnUiThread {
            onNodeLoadingListener?.onNodeLoading(node)
        }
    }

    private fun notifyNodeOpened(node: Node) {
        AppContext.runOnUiThread {
            onNodeOpenedListener?.onNodeOpened(node)
        }
    }

    private fun notifyOpenFailed(node: Node, e: Throwable) {
        AppContext.runOnUiThread {
            onOpenFailedListener?.onOpenFailed(node, e)
        }
    }

    interface OnNodeLoadingListener {
        fun onNodeLoading(node: Node)
    }

    interface OnNodeOpenedListener {
        fun onNodeOpened(node: Node)
    }

    interface OnOpenFailedListener {
        fun onOpenFailed(node: Node, e: Throwable)
    }
}

/**
 * Without a filter, this returns the node's children as given; with one, it returns only the
 * accepted children, in their original order.
 */
fun getFilteredChildren(node: Node, filter: NodeFilter?): Collection<Node> =
    node.filterChildren(filter)

private fun Node.filterChildren(filter: NodeFilter?) = when (filter) {
    null -> getChildren()
    else -> getChildren().filter { filter.accept(it) }
}
