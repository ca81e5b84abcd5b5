/*
 * Loads node icons on a background thread that starts as soon as the loader is built. addNode puts
 * a node on a shared queue and interrupts the thread to wake it. The thread loads each queued
 * node's icon, using a bundled raw bitmap if loading throws, and passes the node and bitmap to
 * every listener that is still alive. Callbacks therefore run on this thread. onDestroy sets the
 * flag and interrupts the thread so the loop ends.
 */
package com.evretor.filemanager

import android.content.Context
import android.graphics.Bitmap
import com.evretor.app.R
import com.evretor.app.core.AppActivity
import com.evretor.app.core.AppContext
import com.evretor.app.util.waitOn
import com.evretor.tree.Node
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

class IconLoader(private val appContext: AppContext) : AppActivity.OnDestroyListener {
    /**
     * Held weakly so that registering here does not keep a listener alive; cleared references are
     * pruned before each delivery.
     */
    private val listeners: CopyOnWriteArrayList<WeakReference<OnIconLoadedListener>> = CopyOnWriteArrayList()
    /**
     * Copy-on-write lets the loop iterate a snapshot while addNode appends and the loop removes
     * entries.
     */
    private val nodeQueue: CopyOnWriteArrayList<Node> = CopyOnWriteArrayList()

    private var destroyed = false

    private val thread : Thread = Thread {
        while (!destroyed) {
            for (node in nodeQueue) {
                // Taken off the queue, so a later pass loads only nodes added since.
                nodeQueue.remove(node)
                val icon: Bitmap = try {
                    node.getIcon(getAppContext())
                } catch (ex: Exception) {
                    loadRawResourceBitmap(getContext(), R.raw.ic_file)
                }

                listeners.removeAll { ref -> ref.get() == null }
                for (ref in listeners) {
                    ref.get()?.onIconLoaded(node, icon)
                }
            }
            try {
                // Sleeps until addNode or onDestroy interrupts the thread
                waitOn(this@IconLoader)
            } catch (ex: InterruptedException) {
            }
        }
    }.apply {
        start()
    }

    fun getAppContext(): AppContext {
        return appContext
    }

    fun getContext(): Context {
        return getAppContext().getContext()
    }

    fun addListener(listener: OnIconLoadedListener) {
        // Compares referents, so adding the same listener twice leaves one entry.
        if (listeners.none { ref -> ref.get() == listener }) {
            listeners.add(WeakReference(listener))
        }
    }

    fun addNode(node: Node) {
        nodeQueue.add(node)
        thread.interrupt()
    }

    interface OnIconLoadedListener {
        fun onIconLoaded(node: Node, icon: Bitmap)
    }

    override fun onDestroy() {
        // The flag is set before the interrupt so the loop sees it when it wakes and exits.
        destroyed = true
        thread.interrupt()
    }
}
