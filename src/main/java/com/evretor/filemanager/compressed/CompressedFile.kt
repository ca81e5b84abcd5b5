/*
 * Presents a gzip file as a folder holding one entry, named by stripping the extension. Listing
 * decompresses the whole file once to count its size, and the entry's stream decompresses the file
 * anew on each open.
 */
package com.evretor.filemanager.compressed

import com.evretor.filemanager.PathNode
import com.evretor.filemanager.archive.ArchiveEntry
import com.evretor.filemanager.archive.ArchiveEntryNode
import java.util.zip.GZIPInputStream

/**
 * Lists gzip files as the one file they hold: "a.txt.gz" holds "a.txt", "a.tgz" holds "a.tar".
 */
object CompressedFile {
    fun isCompressed(node: PathNode): Boolean = node.fileExtension == "gz" || node.fileExtension == "tgz"

    fun listCompressedEntries(node: PathNode): List<PathNode> {
        val name = node.getName()
        // "a.tgz" becomes "a.tar". Otherwise three characters are dropped, so "a.txt.gz" becomes
        // "a.txt".
        val inner = if (name.endsWith(".tgz")) name.dropLast(4) + ".tar" else name.dropLast(3)
        val size = GZIPInputStream(node.getInputStream()).use { ArchiveEntryNode.countBytes(it) }
        val entries = listOf(ArchiveEntry(inner, false, size, node.lastModified))
        return ArchiveEntryNode.listEntries(node, "", entries) { GZIPInputStream(node.getInputStream()) }
    }
}
