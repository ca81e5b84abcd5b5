@file:JvmName("NodeAdapterKt")

package com.evretor.tree

/**
 * Child order is kept. With a null filter, the node's own children collection is returned instead
 * of a copy.
 */
fun getFilteredChildren(node: Node, filter: NodeFilter?): Collection<Node> =
    node.filterChildren(filter)

private fun Node.filterChildren(filter: NodeFilter?) = when (filter) {
    null -> getChildren()
    else -> getChildren().filter { filter.accept(it) }
}
