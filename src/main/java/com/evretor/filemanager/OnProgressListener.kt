package com.evretor.filemanager

/**
 * Told of progress: a count of bytes copied, or a percentage.
 */
fun interface OnProgressListener {
    fun onProgress(n: Int)
}
