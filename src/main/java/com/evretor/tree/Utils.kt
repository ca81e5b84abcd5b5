/*
 * Stores a Node in a View's tag and reads it back by cast.
 */
package com.evretor.tree

import android.view.View

fun getNode(view: View): Node {
    return view.tag as Node
}

fun setNode(
    view: View, value: Node
) {
    view.tag = value
}
