/*
 * Reads tar archives for the file manager. listArchiveEntries scans the whole archive once to
 * collect normalized entry paths and turns the top level into nodes. Each node later reopens the
 * archive through openEntry to read its own data.
 */
package com.evretor.filemanager.archive

import com.evretor.filemanager.PathNode
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Lists tar archives.
 */
object ArchiveFile {
    fun isArchive(node: PathNode): Boolean = node.fileExtension == "tar"

    fun listArchiveEntries(node: PathNode): List<PathNode> {
        val entries = ArrayList<ArchiveEntry>()
        TarArchiveInputStream(node.getInputStream()).use { tar ->
            var entry = tar.nextEntry
            while (entry != null) {
                entries.add(ArchiveEntry(ArchiveEntryNode.normalize(entry.name), entry.isDirectory, entry.size,
                    entry.lastModifiedDate.time))
                entry = tar.nextEntry
            }
        }
        return ArchiveEntryNode.listEntries(node, "", entries) { path -> openEntry(node, path) }
    }

    private fun openEntry(node: PathNode, path: String): InputStream {
        val tar = TarArchiveInputStream(node.getInputStream())
        var entry = tar.nextEntry
        while (entry != null) {
            // Returns the tar stream positioned at the matching entry, so reads yield only that
            // entry's bytes. The caller closes it.
            if (ArchiveEntryNode.normalize(entry.name) == path) return tar
            entry = tar.nextEntry
        }
        tar.close()
        throw FileNotFoundException("$path is not in ${node.path}")
    }
}
