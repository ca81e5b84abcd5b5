/*
 * Adapts a NodeList for the file browser: the open parent serves as root, only PathNode entries
 * can be selected, and selected rows are drawn with a highlight background instead of the state
 * selector.
 */
package com.evretor.filemanager

import android.view.View
import android.view.ViewGroup
import com.evretor.app.R
import com.evretor.tree.Node
import com.evretor.tree.NodeAdapter
import com.evretor.tree.NodeList
import com.evretor.tree.setNode

class FileAdapter(nodes: NodeList) : NodeAdapter(nodes) {

  override val root: Node? get() = currentParent

  override fun select(node: Node) {
    if (node is PathNode) { super.select(node) }
  }

  override fun getView(index: Int, convertView: View?, group: ViewGroup?): View {
    val node = getNode(index)
    val view = node.asView(appContext, convertView)
    setNode(view, node)
    // When a parent is open, the first row is relabelled ".." and its view must be a FileView for
    // the cast to succeed.
    if (index == 0 && root != null) (view as FileView).label = ".."
    if (selectedNodes.contains(node)) {
      view.setBackgroundResource(android.R.color.holo_blue_light)
    } else {
      view.setBackgroundResource(R.drawable.state_selector)
    }
    return view
  }

}
