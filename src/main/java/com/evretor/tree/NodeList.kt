/*
 * Shows one level of a Node tree as a list with a path bar, a selection counter and
 * pull-to-refresh, and does all loading through a NodeAdapter. openNode records the node shown so
 * far, pushes the current parent onto history, clears the adapter and asks it to open the new
 * node. The adapter then reports back through onNodeLoading, onNodeOpened and onOpenFailed, which
 * drive the window progress bar and the refresh spinner. After a successful open, the list scrolls
 * to the child that leads back to the previous node. setAdapter must run before any member that
 * goes through getAdapter.
 */
package com.evretor.tree

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.evretor.app.R
import com.evretor.app.core.AppContext
import com.evretor.app.ui.Window
import com.evretor.app.util.showToast
import com.evretor.filemanager.FileView
import java.util.Stack

open class NodeList(val window: Window) : FrameLayout(window.context), AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, Node.NodeObserver, NodeAdapter.OnNodeLoadingListener,
        NodeAdapter.OnNodeOpenedListener, NodeAdapter.OnOpenFailedListener, PathView.OnNodeClickedListener {
    val appContext: AppContext = window.appContext
    /**
     * Stays null until setAdapter is called.
     */
    private var adapter: NodeAdapter? = null
    private var onNodeClickListener: OnNodeClickListener? = null
    private var onNodeLongClickListener: OnNodeLongClickListener? = null
    open val currentParent: Node
        get() = getAdapter().currentNode
    /**
     * Set by openNode and cleared by scrollToLeftChild on the next successful open; a failed open
     * leaves it set.
     */
    private var previousParent: Node? = null
    private val pathView: PathView
    val listView: ListView
    protected val selectionsView: TextView
    private val swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Parents shown earlier, newest on top; saveHistoryAndReset pushes and goBack pops, and an
     * EmptyNode is never pushed.
     */
    val history: Stack<Node> = Stack()
    var filter: NodeFilter? = null
    /**
     * The adapter's root, which is null when the list has no parent row.
     */
    val backNode: Node?
        get() = getAdapter().root

    /**
     * Throws NullPointerException if called before setAdapter.
     */
    protected fun getAdapter(): NodeAdapter {
        return adapter!!
    }

    /**
     * Registers this list for the adapter's loading, opened and failed callbacks, then attaches
     * the adapter to the ListView.
     */
    protected fun setAdapter(value: NodeAdapter) {
        this.adapter = value
        getAdapter().setLoadingListener(this)
        getAdapter().setOpenedListener(this)
        getAdapter().setOpenFailedListener(this)
        listView.adapter = getAdapter()
    }

    /**
     * True when every selectable row is selected, also when there are none.
     */
    val isAllSelected: Boolean
        get() {
            // Row 0 is the parent row when there is a root, and select() never selects it.
            for (index in (if (getAdapter().root != null) 1 else 0) until getAdapter().count) {
                if (!getAdapter().isSelected(getAdapter().getNode(index))) {
                    return false
                }
            }
            return true
        }
    open val selectedNodes: Collection<Node>
        get() = getAdapter().selectedNodes

    fun getSelectedNodesSize(): Int {
        return getAdapter().selectedNodes.size
    }

    fun openNode(node: Node) {
        // This must be captured before saveHistoryAndReset clears the adapter. scrollToLeftChild
        // reads it once the new node has opened.
        previousParent = currentParent
        saveHistoryAndReset()
        // The filter is reapplied on every open, so a change to filter only shows at the next
        // openNode.
        getAdapter().setFilter(filter)
        getAdapter().open(node)
        // This shows the path bar again only when the node has a parent, since saveHistoryAndReset
        // hid it.
        pathView.setNode(node)
    }

    override fun onNodeChanged(node: Node) {
        reload()
    }

    override fun onNodeLoading(node: Node) {
        window.enableProgressBar(true)
    }

    override fun onNodeOpened(node: Node) {
        swipeRefreshLayout.isRefreshing = false
        window.enableProgressBar(false)
        scrollToLeftChild()
    }

    override fun onOpenFailed(node: Node, e: Throwable) {
        // An InterruptedException shows no toast; any other failure shows its message, or "Error"
        // when the message is null.
        if (e !is InterruptedException) {
            showToast(context, e.message ?: "Error")
        }
        swipeRefreshLayout.isRefreshing = false
        window.enableProgressBar(false)
    }

    private fun scrollToLeftChild() {
        if (previousParent == null) {
            return
        }
        // Walk up from the previously shown node until reaching a child of the current parent
        var node: Node? = previousParent
        while (node != null) {
            // Reaching a node without a parent ends the walk with no scroll. Example: previous
            // /a/b/c, current /a: c's parent b is not current, b's parent a is, so the list
            // centres on b.
            val parent = node.getParent() ?: break
            if (parent == currentParent) {
                scrollToCenter(getAdapter().indexOfNode(node))
                break
            }
            node = parent
        }
        // Cleared whether a match was found or not, so a later onNodeOpened with no openNode
        // before it returns early.
        previousParent = null
    }

    /**
     * Scrolls the file list so that the item at [position] is at the center of the screen
     */
    fun scrollToCenter(position: Int) {
        // Posted to the view's message queue so it runs after the pending layout, when row 0 and
        // the list height can be measured.
        listView.post {
            val firstVisible = listView.firstVisiblePosition
            val v = listView.getChildAt(0)
            // If the first child is not a FileView, nothing scrolls.
            if (v is FileView) {
                val height = v.getHeight()
                // count is how many rows fit. Example: list 1000 px, row 100 px gives count 10;
                // position 25 selects row 20, putting 25 near the middle, while position 3 gives
                // 3-5<0, so row 0.
                val count = listView.getHeight() / height
                listView.setSelection(if (position - count / 2 < 0) 0 else position - count / 2)
            }
        }
    }

    /**
     * Returns the reopened node, or null when history is empty. Example: history [root, a] with b
     * shown: pop a, openNode pushes b giving [root, b], and the extra pop leaves [root].
     */
    fun goBack(): Node? {
        if (!history.isEmpty()) {
            val goBackTo = history.pop()
            // Entries equal to the node already shown are skipped until a different one turns up
            // or the stack runs out.
            if (goBackTo == currentParent) {
                return goBack()
            } else {
                openNode(goBackTo)
                if (!history.isEmpty()) {
                    history.pop() // Because openNode will add previous node to history again
                }
                return goBackTo
            }
        }
        return null
    }

    fun saveHistoryAndReset() {
        // Not storing EmptyNode means goBack never returns to it.
        if (currentParent !is EmptyNode) {
            history.push(currentParent)
        }
        // Both bars stay hidden while the next node loads; setNode and the next selection change
        // bring them back.
        pathView.visibility = GONE
        selectionsView.visibility = GONE
        getAdapter().clear()
    }

    fun addNode(node: Node) {
        getAdapter().addNode(node)
    }

    fun selectNode(node: Node) {
        getAdapter().select(node)
        updateSelectionsView()
    }

    fun deselectNode(node: Node) {
        getAdapter().deselect(node)
        if (getAdapter().hasSelection()) {
            updateSelectionsView()
        } else {
            selectionsView.visibility = GONE
        }
    }

    fun selectAll() {
        for (index in 0 until getAdapter().count) {
            selectNode(getAdapter().getNode(index))
        }
    }

    fun deselectAll() {
        // The loop runs over a copy because each deselectNode changes the adapter's selection
        // while it runs.
        for (selected in ArrayList(getAdapter().selectedNodes)) {
            deselectNode(selected)
        }
    }

    fun isNodeSelected(node: Node): Boolean {
        return getAdapter().isSelected(node)
    }

    open fun updateSelectionsView() {
        if (!selectedNodes.isEmpty()) {
            selectionsView.visibility = VISIBLE
            selectionsView.text = "${selectedNodes.size} nodes selected"
        } else {
            selectionsView.visibility = INVISIBLE
        }
    }

    fun reload() {
        getAdapter().refresh()
    }

    fun setOnNodeClickListener(listener: OnNodeClickListener?) {
        onNodeClickListener = listener
    }

    fun setOnNodeLongClickListener(listener: OnNodeLongClickListener?) {
        onNodeLongClickListener = listener
    }

    override fun onNodeClicked(node: Node) {
        openNode(node)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Only the row view is handed on; position and id are dropped.
        onNodeClickListener?.onNodeClick(view)
    }

    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        // With a listener set, returning true from run marks the long press as handled; with none,
        // false lets the list handle it.
        onNodeLongClickListener?.run {
            onNodeLongClick(view)
            return true
        }
        return false
    }

    /**
     * Inflates filelist into this frame and finds its child views; each !! throws at once if the
     * layout lacks that id. A swipe calls reload, and the spinner stops in onNodeOpened or
     * onOpenFailed.
     */
    init {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater
        inflater.inflate(R.layout.filelist, this)
        pathView = findViewById(R.id.file_path)!!
        pathView.setOnNodeClickedListener(this)
        listView = findViewById(R.id.file_list)!!
        listView.setOnItemClickListener(this)
        listView.setOnItemLongClickListener(this)
        selectionsView = findViewById(R.id.file_selections)!!
        swipeRefreshLayout = findViewById(R.id.swiperefreshlayout)!!
        swipeRefreshLayout.setOnRefreshListener { reload() }
    }
}
