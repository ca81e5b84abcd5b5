/*
 * Abstract base for path-like tree nodes; subclasses supply the path, size, time, type tests,
 * deletion and streams. This base only looks inside container files: zip or jar by extension, then
 * archive or compressed formats, and an empty list otherwise. The filtered, progress and by-name
 * lookups all build on getChildren, so each call lists the children again. Sorting puts
 * directories first, then uses FileManager's sort key and order. Identity is the path string, used
 * alike by equals, hashCode and toString.
 */
package com.evretor.filemanager

import android.graphics.Bitmap
import android.view.View
import com.evretor.app.core.AppContext
import com.evretor.filemanager.archive.ArchiveFile
import com.evretor.filemanager.compressed.CompressedFile
import com.evretor.filemanager.zip.ZipFile
import com.evretor.tree.Node
import com.evretor.tree.NodeFilter
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

abstract class PathNode : Node() {

    abstract val path: String

    abstract val size: Long

    abstract val lastModified: Long

    abstract fun isDirectory(): Boolean

    abstract fun isFile(): Boolean

    abstract fun delete(): Boolean

    @Throws(FileNotFoundException::class)
    abstract fun getInputStream(): InputStream

    /**
     * By default a node cannot create entries; null means unsupported, and subclasses that can
     * create entries override this.
     */
    open fun addFile(name: String): PathNode? {
        return null
    }

    open fun addDirectory(name: String): PathNode? {
        return null
    }

    abstract fun getParentNode(): PathNode?

    val isHidden: Boolean
        get() = getName().startsWith(".")

    val fileExtension: String
        get() = FileManager.getExtension(this)

    /**
     * Regex.matches needs the whole extension to match, so "zipx" fails the zip|jar test. apk and
     * qpk are rejected before the zip check, so they are never openable even if their content is
     * zip-formatted.
     */
    fun isOpenable(): Boolean {
        if (isDirectory()) return true
        val extension = fileExtension
        if (Regex("apk|qpk").matches(extension)) return false
        if (Regex("zip|jar").matches(extension)) return true
        return if (ArchiveFile.isArchive(this)) true else CompressedFile.isCompressed(this)
    }

    override fun isObservable(): Boolean {
        return true
    }

    /**
     * The order matters: an extension of zip or jar wins over the format checks.
     */
    override fun getChildren(): List<PathNode> {
        val extension = fileExtension
        return when {
            Regex("zip|jar").matches(extension) -> ZipFile.listZipEntries(this)
            ArchiveFile.isArchive(this) -> ArchiveFile.listArchiveEntries(this)
            CompressedFile.isCompressed(this) -> CompressedFile.listCompressedEntries(this)
            else -> ArrayList()
        }
    }

    /**
     * Progress is reported once, as 100, only after the whole list is built.
     */
    fun getChildren(listener: OnProgressListener): List<PathNode> {
        val children = getChildren()
        listener.onProgress(100)
        return children
    }

    /**
     * A null filter returns getChildren() as is; otherwise accepted nodes are copied into a new
     * list.
     */
    fun getChildren(filter: NodeFilter? = null): List<PathNode> {
        if (filter == null) return getChildren()
        val filtered: MutableList<PathNode> = ArrayList()
        for (node in getChildren()) {
            if (filter.accept(node)) filtered.add(node)
        }
        return filtered
    }

    /**
     * Linear scan with an exact, case-sensitive name match; the first match wins.
     */
    fun getChild(name: String): PathNode? {
        for (child in getChildren()) {
            if (child.getName() == name) return child
        }
        return null
    }

    /**
     * Builds the full child list just to test whether it is empty.
     */
    override fun hasChildren(): Boolean {
        return !getChildren().isEmpty()
    }

    fun hasChild(name: String): Boolean {
        return getChild(name) != null
    }

    @Throws(FileNotFoundException::class)
    override fun getIcon(ctx: AppContext): Bitmap {
        return loadThumbnail(ctx.getContext(), this)
    }

    override fun getIconColor(): Int {
        // Directories get a non-zero colour and files get 0.
        return if (isDirectory()) -0x2300 else 0
    }

    override fun asView(ctx: AppContext, convertView: View?): View {
        var view = convertView
        if (view is FileView) {
            view.node = this
        } else {
            view = FileView(ctx, this)
        }
        return view
    }

    override fun compareTo(n: Node): Int {
        if (n !is PathNode) return super.compareTo(n)
        // This check runs before the sort order is applied, so directories come before files in
        // both ascending and descending order.
        if (isDirectory() && !n.isDirectory()) return -1
        if (!isDirectory() && n.isDirectory()) return 1

        val result: Int
        when (FileManager.getSortBy()) {
            "Name" -> result = String.CASE_INSENSITIVE_ORDER.compare(getName(), n.getName())
            "Time" -> result = java.lang.Long.compare(lastModified, n.lastModified)
            "Size" -> if (n.isDirectory()) {
                result = String.CASE_INSENSITIVE_ORDER.compare(getName(), n.getName())
            } else {
                result = java.lang.Long.compare(size, n.size)
            }
            "Type" -> if (n.isDirectory()) {
                result = String.CASE_INSENSITIVE_ORDER.compare(getName(), n.getName())
            } else {
                // Extensions are compared ignoring case and ties fall back to the name: "a.txt"
                // and "B.TXT" have equal extensions, so "a" sorts before "B".
                val extensionResult = String.CASE_INSENSITIVE_ORDER.compare(
                    FileManager.getExtension(
                        this
                    ), FileManager.getExtension(n)
                )
                result = if (extensionResult == 0) String.CASE_INSENSITIVE_ORDER.compare(
                    getName(),
                    n.getName()
                ) else extensionResult
            }
            else -> throw UnsupportedOperationException("Can't sort by \"" + FileManager.getSortBy() + "\"")
        }

        // For descending order, ±1 swap and other results are negated; for example, a name
        // comparison giving 5 becomes -5.
        return if (FileManager.getSortOrder() == "Ascending") result
        else when (result) {
            0 -> 0
            1 -> -1
            -1 -> 1
            else -> -result
        }
    }

    open fun exists(): Boolean {
        return isFile() || isDirectory()
    }

    /**
     * Equals another PathNode, or a File, whose path string is identical; paths are not
     * normalised, so "a/b" and "a//b" differ.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        return if (other is PathNode) {
            path == other.path
        } else if (other is File) {
            path == other.path
        } else false
    }

    override fun hashCode(): Int {
        return path.hashCode()
    }

    override fun toString(): String {
        return path
    }

    // Copies the node into a fresh read-only file in the app's cache
    open val file: File get() {
        // The cache folder is named by the path hash, so the same path always reuses one folder.
        // An old copy is deleted first so the copy reflects the current content.
        val cacheDir = File(AppContext.getCacheDir(), path.hashCode().toString())
        cacheDir.mkdir()
        val cache = File(cacheDir, getName())
        if (cache.exists()) cache.delete()
        FileManager.copy(this, cache)
        // Clears write permission for all users, not only the owner.
        cache.setWritable(false, false)
        return cache
    }
}
