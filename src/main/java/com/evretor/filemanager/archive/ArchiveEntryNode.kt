package com.evretor.filemanager.archive

import com.evretor.filemanager.PathNode
import com.evretor.tree.Node
import java.io.InputStream

/**
 * One entry of an archive: its path inside the archive ("dir/file.txt", no trailing slash).
 */
class ArchiveEntry(val path: String, val isDirectory: Boolean, val size: Long, val lastModified: Long)

/**
 * An entry of an archive shown as a node. Its stream is opened anew from the archive through
 * open(entryPath); a folder lists the entries below it.
 */
class ArchiveEntryNode(
    private val parentNode: PathNode,
    private val entryPath: String,
    private val directory: Boolean,
    private val entries: List<ArchiveEntry>,
    private val open: (String) -> InputStream
) : PathNode() {
    private val entry = entries.find { it.path == entryPath }

    override val path: String
        get() = parentNode.path + "/" + getName()
    override val size: Long
        get() = entry?.size ?: 0L
    override val lastModified: Long
        get() = entry?.lastModified ?: parentNode.lastModified

    override fun getName(): String = entryPath.substringAfterLast('/')
    override fun getParent(): Node = parentNode
    override fun getParentNode(): PathNode = parentNode
    override fun isDirectory(): Boolean = directory
    override fun isFile(): Boolean = !directory
    override fun delete(): Boolean = false
    override fun getInputStream(): InputStream = open(entryPath)

    override fun getChildren(): List<PathNode> =
        if (directory) listEntries(this, "$entryPath/", entries, open) else super.getChildren()

    companion object {
        /**
         * The nodes directly below prefix ("" for the top of the archive). Folders that have no
         * entry of their own are implied by the paths below them.
         */
        fun listEntries(parent: PathNode, prefix: String, entries: List<ArchiveEntry>, open: (String) -> InputStream): List<PathNode> {
            val names = LinkedHashMap<String, Boolean>()
            for (entry in entries) {
                if (!entry.path.startsWith(prefix) || entry.path.length == prefix.length) continue
                val rest = entry.path.substring(prefix.length)
                val slash = rest.indexOf('/')
                if (slash == -1) names[rest] = (names[rest] ?: false) || entry.isDirectory
                else names[rest.substring(0, slash)] = true
            }
            return names.map { (name, isDirectory) -> ArchiveEntryNode(parent, prefix + name, isDirectory, entries, open) }
        }

        /** Entry names as archives write them: "./a/", "/a/b" give "a", "a/b". */
        fun normalize(name: String): String = name.removePrefix("./").trim('/')

        /** Reads the rest of the stream and returns how many bytes it held. */
        fun countBytes(input: InputStream): Long {
            var count = 0L
            val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer)
                if (n == -1) return count
                count += n
            }
        }
    }
}
