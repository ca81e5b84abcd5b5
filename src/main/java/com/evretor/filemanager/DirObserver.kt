/*
 * Wraps Android's FileObserver so a directory, and after watchTree each directory Find.find
 * returns beneath it, reports changes through overridable callbacks. Each inner Observer starts
 * watching as soon as it is constructed. It splits the event bitmask into one callback per set
 * flag and resolves the relative path against its own directory. The observers list holds every
 * watcher created, and nothing is watched until watchTree is called.
 */
package com.evretor.filemanager

import android.os.FileObserver
import java.io.File

// to watch directory changes
open class DirObserver(val directory: File) {

  // Watches a single directory and forwards its events to the enclosing DirObserver
  private inner class Observer(private val directory: File) : FileObserver(directory.path) {

    init {
      if (!this.directory.isDirectory) {
        throw IllegalArgumentException("The passed file is not a directory")
      }
      startWatching()
    }

    override fun onEvent(event: Int, path: String?) {
      // A null path means the event concerns the watched directory itself, so the callback
      // receives that directory.
      val file = if (path != null) File(directory.path + "/" + path) else directory
      if (event and FileObserver.ACCESS != 0)
        onAccess(file)
      if (event and FileObserver.ATTRIB != 0)
        onAttrib(file)
      if (event and FileObserver.CLOSE_NOWRITE != 0)
        onCloseNoWrite(file)
      if (event and FileObserver.CLOSE_WRITE != 0)
        onCloseWrite(file)
      if (event and FileObserver.CREATE != 0)
        onCreate(file)
      if (event and FileObserver.DELETE != 0)
        onDelete(file)
      if (event and FileObserver.DELETE_SELF != 0)
        // Self events report the outer root directory, even when a subdirectory's observer raised
        // them.
        onDelete(this@DirObserver.directory)
      if (event and FileObserver.MODIFY != 0)
        onModify(file)
      if (event and FileObserver.MOVED_FROM != 0)
        onMovedFrom(file)
      if (event and FileObserver.MOVED_TO != 0)
        onMovedTo(file)
      if (event and FileObserver.MOVE_SELF != 0)
        onMoveSelf(this@DirObserver.directory)
      if (event and FileObserver.OPEN != 0)
        onOpen(file)
    }

  }

  private val observers = ArrayList<Observer>()

  init {
    // Rejecting a non-directory here stops construction before any watcher exists.
    if (!this.directory.isDirectory) {
      throw IllegalArgumentException("${this.directory.path} is not a directory or doesn't exist")
    }
  }

  fun watchTree() {
    observers.add(Observer(directory))
    // Each directory Find.find returns gets its own Observer; calling watchTree again adds a
    // second watcher for every directory.
    val sub = Find.find(directory, ".*", Find.DIRECTORY)
    for (dir : File in sub) { observers.add(Observer(dir)) }
  }

  fun onMovedFrom(file: File) {}

  fun onMovedTo(file: File) {}

  fun onOpen(file: File) {}

  open fun onAccess(file: File) {}

  open fun onAttrib(file: File) {}

  open fun onCloseNoWrite(file: File) {}

  open fun onCloseWrite(file: File) {}

  open fun onCreate(file: File) {}

  open fun onDelete(file: File) {}

  fun onMoveSelf(file: File?) {}

  open fun onModify(file: File) {}

}
