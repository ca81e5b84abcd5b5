/*
 * Reads zip files for the file manager. listZipEntries scans every entry once, reading each
 * entry's data to learn its size, and builds the top-level nodes. Each node's stream comes from
 * openEntry, which rescans the zip from its start.
 */
package com.evretor.filemanager.zip

import com.evretor.filemanager.PathNode
import com.evretor.filemanager.archive.ArchiveEntry
import com.evretor.filemanager.archive.ArchiveEntryNode
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Lists zip and jar files.
 */
object ZipFile {
    fun listZipEntries(node: PathNode): List<PathNode> {
        val entries = ArrayList<ArchiveEntry>()
        ZipInputStream(node.getInputStream()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                // Sizes are often only known once the entry has been read.
                val size = ArchiveEntryNode.countBytes(zip)
                entries.add(ArchiveEntry(ArchiveEntryNode.normalize(entry.name), entry.isDirectory, size, entry.time))
                entry = zip.nextEntry
            }
        }
        return ArchiveEntryNode.listEntries(node, "", entries) { path -> openEntry(node, path) }
    }

    private fun openEntry(node: PathNode, path: String): InputStream {
        val zip = ZipInputStream(node.getInputStream())
        var entry = zip.nextEntry
        while (entry != null) {
            // The returned ZipInputStream is left at the matching entry, so reads stop at that
            // entry's end. The caller closes it.
            if (ArchiveEntryNode.normalize(entry.name) == path) return zip
            entry = zip.nextEntry
        }
        zip.close()
        throw FileNotFoundException("$path is not in ${node.path}")
    }
}
