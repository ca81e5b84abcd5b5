/*
 * A placeholder that NodeAdapter holds as its current node before any open and after clear; it has
 * no children or parent and cannot be drawn, since asView throws.
 */
package com.evretor.tree

import android.view.View
import com.evretor.app.core.AppContext

class EmptyNode : Node() {
    override fun getName(): String = "Empty"

    override fun hasChildren(): Boolean {
        return false
    }

    override fun getChildren(): List<Node> = emptyList<Node>()

    override fun getParent(): Node? = null

    override fun asView(appContext: AppContext, view: View?): View {
        throw UnsupportedOperationException()
    }

    override fun isObservable(): Boolean = false

}
