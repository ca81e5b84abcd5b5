/*
 * A base for tree entries: subclasses supply the name, children, parent and a row view, while
 * addChild and getIcon throw unless overridden. Observers can be registered only on nodes whose
 * isObservable is true, and subclasses call notifyObservers to report changes. Nodes sort by name,
 * ignoring case.
 */
package com.evretor.tree

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import com.evretor.app.core.AppContext
import java.io.FileNotFoundException

abstract class Node : Comparable<Node> {
    abstract fun getName(): String

    abstract fun hasChildren(): Boolean
    abstract fun getChildren(): Collection<Node>
    abstract fun getParent(): Node?

    open fun addChild(node: Node) {
        throw UnsupportedOperationException()
    }

    @Throws(FileNotFoundException::class)
    open fun getIcon(appContext: AppContext): Bitmap {
        throw UnsupportedOperationException()
    }

    open fun getIconColor(): Int = Color.BLACK

    abstract fun asView(appContext: AppContext, view: View? = null): View


    abstract fun isObservable(): Boolean
    /**
     * The list is only reachable through the add and remove checks below, so it stays empty on
     * non-observable nodes.
     */
    private val observers = ArrayList<NodeObserver>()

    open fun addObserver(observer: NodeObserver) {
        if (!isObservable()) {
            throw IllegalStateException("$this is not observable")
        }
        observers.add(observer)
    }

    open fun removeObserver(observer: NodeObserver) {
        if (!isObservable()) {
            throw IllegalStateException("$this is not observable")
        }
        observers.remove(observer)
    }

    protected fun notifyObservers() {
        for (observer in observers) {
            observer.onNodeChanged(this)
        }
    }

    interface NodeObserver {
        fun onNodeChanged(node: Node)
    }

    /**
     * Case is ignored, so "apple" sorts before "Banana"; different nodes with the same name
     * compare as 0.
     */
    override fun compareTo(other: Node): Int {
        return String.CASE_INSENSITIVE_ORDER.compare(getName(), other.getName())
    }
}
