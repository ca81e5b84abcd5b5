/*
 * Computes a file's size through FileManager when run, then posts a FileSizeUpdate carrying this
 * runnable and the size to the UI thread.
 */
package com.evretor.filemanager

import com.evretor.app.core.AppContext
import java.io.File

class EditFileSizeRunnable(val dialog: EditFileDialog, private val file: File) : Runnable {

  override fun run() {
    val size = FileManager.getFileSize(file)
    AppContext.runOnUiThread(FileSizeUpdate(this, size))
  }

}
