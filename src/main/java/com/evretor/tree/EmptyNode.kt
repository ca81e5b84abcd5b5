package com.evretor.tree

import android.view.View
import com.evretor.app.core.AppContext

/**
 * Placeholder current node for an adapter that has opened nothing yet. It has no parent or
 * children.
 */
class EmptyNode : Node() {
    override val name: String
        get() = "Empty"

    override fun hasChildren(): Boolean {
        return false
    }

    override val children: List<Node>
        get() = emptyList<Node>()

    override val parent: Node?
        get() = null

    /**
     * Always throws, so this node must never reach a visible list.
     */
    override fun asView(appContext: AppContext, view: View?): View {
        throw UnsupportedOperationException()
    }

    override val isObservable: Boolean
        get() = false

}
