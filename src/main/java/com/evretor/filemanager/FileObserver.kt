/*
 * Lets any number of FileObserver instances watch the same path while only one
 * android.os.FileObserver per path is registered with the system. startWatching finds or creates
 * the shared Observer and bumps its reference count; the first start registers it, and the last
 * stop unregisters it. System events are fanned out to every started instance whose file equals
 * the watched file, turning each set bit of the event mask into its own callback. The file must be
 * set before startWatching.
 */
package com.evretor.filemanager

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

open class FileObserver {
    companion object {
        /**
         * Holds only Observers whose count is above zero, looked up by File equality.
         */
        private val observers: MutableList<Observer> = ArrayList()
        /**
         * Copy-on-write lets onEvent iterate the list while instances start or stop.
         */
        private val startedObservers: MutableList<FileObserver> = CopyOnWriteArrayList()
    }

    var file: File? = null
        set(value) {
            if (field == value) return
            field = value
        }
    private var watching = false

    constructor()

    constructor(file: File) {
        this.file = file
    }

    private fun findOrCreateObserver(): Observer {
        // A newly built Observer joins the list only when its count first reaches one.
        return observers.find { it.getFile() == file } ?: Observer(file!!)
    }

    fun startWatching() {
        checkNotNull(file) { "A file should be specified before starting observation." }
        // Repeat calls return early so the shared count stays balanced.
        if (watching)
            return

        findOrCreateObserver().startWatching()
        startedObservers += this
        watching = true
    }

    fun stopWatching() {
        // Leaves the shared list; the system watch is released when its last instance stops.
        if (!watching)
            return

        findOrCreateObserver().stopWatching()
        startedObservers -= this
        watching = false
    }

    // One system observer per path, shared by all FileObserver instances watching that path
    private class Observer(private val file: File) : android.os.FileObserver(file.path) {
        override fun startWatching() {
            // For example, two instances on "/sdcard" give a count of 2. The first stop drops it
            // to 1 and keeps the watch; the second stop releases it.
            watchCount++
            if (watchCount == 1) {
                super.startWatching()
                observers += this
            }
        }

        override fun stopWatching() {
            watchCount--
            if (watchCount == 0) {
                super.stopWatching()
                observers -= this
            } else if (watchCount < 0) {
                throw IllegalStateException("This observer wasn't watching")
            }
        }

        override fun onEvent(event: Int, path: String?) {
            // The path is relative to the watched directory, so "/sdcard" plus "a.txt" gives
            // "/sdcard/a.txt". A null path means the event concerns the watched file itself.
            val file = if (path != null) File("${this.file.path}/$path") else this.file
            startedObservers.filter { it.file == this.file }.forEach {
                // A mask with several bits set calls several handlers, in the order written here.
                if (event and ACCESS != 0) it.onAccess(file)
                if (event and ATTRIB != 0) it.onAttrib(file)
                if (event and CLOSE_NOWRITE != 0) it.onCloseNoWrite(file)
                if (event and CLOSE_WRITE != 0) it.onCloseWrite(file)
                if (event and CREATE != 0) it.onCreate(file)
                if (event and DELETE != 0) it.onDelete(file)
                // Self events report the watched path rather than a child.
                if (event and DELETE_SELF != 0) it.onDelete(this.file)
                if (event and MODIFY != 0) it.onModify(file)
                if (event and MOVED_FROM != 0) it.onMovedFrom(file)
                if (event and MOVED_TO != 0) it.onMovedTo(file)
                if (event and MOVE_SELF != 0) it.onMoveSelf(this.file)
                if (event and OPEN != 0) it.onOpen(file)
            }
        }

        fun getFile(): File {
            return file
        }

        private var watchCount = 0
    }

    /**
     * The default handlers do nothing, so subclasses override only the events they need.
     */
    open fun onAccess(file: File) {}

    open fun onAttrib(file: File) {}

    open fun onCloseNoWrite(file: File) {}

    open fun onCloseWrite(file: File) {}

    open fun onCreate(file: File) {}

    open fun onDelete(file: File) {}

    open fun onModify(file: File) {}

    open fun onMovedFrom(file: File) {}

    open fun onMovedTo(file: File) {}

    open fun onMoveSelf(file: File) {}

    open fun onOpen(file: File) {}
}
