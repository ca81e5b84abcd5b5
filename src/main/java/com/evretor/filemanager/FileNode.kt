/*
 * Wraps a java.io.File as a PathNode, and reads name, type, timestamps, permissions and contents
 * from the file system on every call instead of caching them. Parent lookup uses an explicitly
 * assigned parent first and otherwise builds a new node from the file's parent directory. Children
 * are listed again from disk on each request. The icon and its colour are special-cased when the
 * path equals FileManager's root path.
 */
package com.evretor.filemanager

import android.graphics.Bitmap
import android.graphics.Color
import com.evretor.app.R
import com.evretor.app.core.AppContext
import com.evretor.tree.Node
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.Serializable

class FileNode(file: File) : PathNode(), Serializable {
    companion object {
        private const val serialVersionUID = 3L
    }

    /**
     * Assigned only through setParent. While null, getParentNode derives a fresh node from the
     * file's parent directory.
     */
    private var parent: PathNode? = null

    constructor(path: String) : this(File(path))

    override val file: File = file
    override fun getParent(): Node? = getParentNode()
    override val path: String get() = file.path
    override fun getInputStream(): InputStream = FileInputStream(file)
    override fun isFile(): Boolean = file.isFile
    override fun isDirectory(): Boolean = file.isDirectory
    override val lastModified: Long
        get() = file.lastModified()
    override val size: Long
        get() = FileManager.getFileSize(file)
    val exists: Boolean
        get() = file.exists()

    fun setParent(parent: PathNode?) {
        this.parent = parent
    }

    override fun getParentNode(): PathNode? {
        // For example, "/sdcard/a.txt" with no parent set yields a new FileNode for "/sdcard". It
        // yields null when parentFile is null, such as for "/" or a bare relative name.
        if (parent != null) return parent
        val parentFile = file.parentFile
        return if (parentFile != null) FileNode(parentFile) else null
    }

    override fun getName(): String = file.name

    val isReadable: Boolean
        get() = file.canRead()

    val isWritable: Boolean
        get() = file.canWrite()

    val isExecutable: Boolean
        get() = file.canExecute()

    /**
     * Each call rereads the directory, so results are never cached. The nodes created here have no
     * parent set.
     */
    override fun getChildren(): List<PathNode> {
        if (isDirectory()) {
            val nodes: MutableList<PathNode> = ArrayList()

            // listFiles returns null on an I/O error or missing permission, which yields an empty
            // list rather than an exception.
            file.listFiles()?.forEach {
                nodes.add(FileNode(it))
            }

            return nodes
        }

        return super.getChildren()
    }

    override fun delete(): Boolean = FileManager.deleteRecursively(file)

    fun renameTo(file: File): Boolean = this.file.renameTo(file)

    /**
     * createNewFile returns false if the name already exists, so null means nothing was created.
     * It may still throw IOException.
     */
    override fun addFile(name: String): PathNode? = File(file, name).let { if (it.createNewFile()) FileNode(it) else null }

    /**
     * The whole directory is listed just to test whether it is empty.
     */
    override fun hasChildren(): Boolean = getChildren().isNotEmpty()

    override fun getIcon(appContext: AppContext): Bitmap {
        val context = appContext.context
        // Paths are compared as plain strings, so an equivalent path written differently gets the
        // default icon.
        return if (path == FileManager.getRootPath()) {
            decodeResource(context, R.drawable.ic_smartphone_48dp)
        } else super.getIcon(appContext)
    }

    override fun getIconColor(): Int {
        return if (path == FileManager.getRootPath()) Color.BLACK else super.getIconColor()
    }

    protected fun finalize() {
    }
}
