package com.evretor.tree

import android.view.View

/**
 * Throws if the tag is unset or is not a Node.
 */
fun View.getNode(): Node {
    return tag as Node
}

fun View.setNode(
    value: Node
) {
    tag = value
}
