/*
 * Specialises a node list for file paths: it hides hidden path nodes unless the global show-hidden
 * flag is set, summarises the selection as file and folder counts, and fills the window's action
 * bar with one shortcut per storage location. The shortcuts are built at construction and rebuilt
 * on each storage-change callback, with the old set removed before the new one is added.
 */
package com.evretor.filemanager

import android.view.View
import com.evretor.app.R
import com.evretor.app.ui.Action
import com.evretor.app.ui.Window
import com.evretor.tree.Node
import com.evretor.tree.NodeFilter
import com.evretor.tree.NodeList

class FileList(window: Window) : NodeList(window), FileManager.OnStorageChangeListener {

    private var actions: List<Action>

    init {
        setAdapter(FileAdapter(this))
        filter =
            object : NodeFilter() {
                override fun accept(node: Node): Boolean {
                    // A node that is not a PathNode passes, because the safe cast yields null and
                    // null is not true.
                    return FileManager.showHiddenFiles || (node as? PathNode)?.isHidden != true
                }
            }
        appContext.getService(FileManager::class.java).addStorageChangeListener(this)
        val actionBar = window.actionBar
        // The added list is stored so that onStorageChanged can later remove exactly these
        // actions.
        actions = this.getStorageActions().also { actionBar.addActions(it) }
    }

    override val selectedNodes: Collection<PathNode>
        get() {
            // Each selected node is cast, so a non-PathNode in the selection throws
            // ClassCastException.
            return super.selectedNodes.map { it as PathNode }
        }

    override fun updateSelectionsView() {
        if (!selectedNodes.isEmpty()) {
            selectionsView.visibility = View.VISIBLE
            val builder = StringBuilder()
            var files = 0
            var folders = 0
            for (node in selectedNodes) {
                if (node.isDirectory()) folders++ else files++
            }
            if (files > 0) {
                if (files == 1) {
                    builder.append(" 1 file,")
                } else {
                    builder.append(" $files files,")
                }
            }
            if (folders > 0) {
                if (folders == 1) {
                    builder.append(" 1 folder,")
                } else {
                    builder.append(" $folders folders,")
                }
            }
            // Each part starts with a space and ends with a comma, so trimming both ends turns " 2
            // files, 1 folder," into "2 files, 1 folder". A non-empty selection always adds at
            // least one part.
            builder.deleteCharAt(0)
            builder.deleteCharAt(builder.length - 1)
            builder.append(" selected")
            selectionsView.text = builder
        } else {
            selectionsView.visibility = View.GONE
        }
    }

    override fun onStorageChanged() {
        val actionBar = window.actionBar
        // Without this removal, every storage change would add duplicate buttons.
        actionBar.removeActions(actions)
        actions = this.getStorageActions().also { actionBar.addActions(it) }
    }
}

private fun FileList.buildStorageActions(): List<Action> {
    val actions = mutableListOf<Action>()

    actions.add(
        Action(
            icon = R.drawable.ic_phone_android_48dp,
            label = "Storage"
        ) {
            openNode(rootNode)
            true
        }
    )

    val sdCardNode = homeNode
    // The Sd Card shortcut appears only when homeNode is non-null.
    if (sdCardNode != null) {
        actions.add(
            Action(
                icon = R.drawable.ic_sd_card_48dp,
                label = "Sd Card"
            ) {
                openNode(sdCardNode)
                true
            }
        )
    }

    // Adds one shortcut per storage node, all with the same label.
    for (storageNode in storageNodes) {
        actions.add(
            Action(
                icon = R.drawable.ic_usb_48dp,
                label = "Usb"
            ) {
                openNode(storageNode)
                true
            }
        )
    }

    return actions
}

fun FileList.getStorageActions(): List<Action> {
    return buildStorageActions()
}
