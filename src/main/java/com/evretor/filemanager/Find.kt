package com.evretor.filemanager

import java.io.File

/**
 * Finds files below a folder by name.
 */
object Find {
    const val FILE = 1

    /**
     * Every file (type FILE) below dir, at any depth, whose whole name matches regex.
     */
    fun find(dir: File, regex: String, type: Int): Iterable<File> {
        val pattern = Regex(regex)
        return dir.walkTopDown().drop(1).filter { it.isFile && pattern.matches(it.name) }.toList()
    }
}
