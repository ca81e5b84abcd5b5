package com.evretor.filemanager

import com.evretor.app.util.formatSize

/**
 * Shows the size that an EditFileSizeRunnable worked out in its dialog; runs on the UI thread.
 */
class FileSizeUpdate(private val runnable: EditFileSizeRunnable, private val size: Long) : Runnable {
    override fun run() {
        runnable.dialog.setSize(formatSize(size))
    }
}
