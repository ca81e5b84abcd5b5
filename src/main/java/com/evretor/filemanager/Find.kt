package com.evretor.filemanager

import java.io.File

/**
 * Finds files or folders below a folder by name.
 */
object Find {
    const val FILE = 1
    const val DIRECTORY = 2

    /**
     * Every file (type FILE) or folder (type DIRECTORY) below dir, at any depth, whose whole name
     * matches regex.
     */
    fun find(dir: File, regex: String, type: Int): Iterable<File> {
        val pattern = Regex(regex)
        return dir.walkTopDown().drop(1).filter {
            (if (type == DIRECTORY) it.isDirectory else it.isFile) && pattern.matches(it.name)
        }.toList()
    }
}
