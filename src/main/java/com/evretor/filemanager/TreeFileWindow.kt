/*
 * A file-manager tree window rooted at a File wrapped in a FileNode. The root is stored so init
 * can apply it again. Clicking a file copies it to the cache and opens it through the FileManager
 * service.
 */
package com.evretor.filemanager

import android.view.View
import com.evretor.app.R
import com.evretor.tree.TreeWindow
import com.evretor.tree.getNode
import java.io.File

open class TreeFileWindow : TreeWindow() {

    private var root : File? = null

    open fun getRoot() : File? {
        return root
    }

    open fun setRoot(root: File?) {
        this.root = root
        // The !! throws if the root is null; init only calls this with a non-null root.
        setRoot(FileNode(root!!))
    }

    override fun init() {
        super.init()
        setIcon(R.drawable.ic_folder_48dp)
        setTitle("File manager")
        if (getRoot() != null) setRoot(getRoot())
    }

    fun open(file: File) {
        setRoot(file)
        open()
    }

    override fun onDeserialize() {
        setIcon(R.drawable.ic_folder_48dp)
    }

    override fun onNodeClick(view: View) {
        // Every node in this tree is cast to PathNode; clicks on directories do nothing here.
        val pathNode = getNode(view) as PathNode
        if (pathNode.isFile()) {
            val file = pathNode.file
            getAppContext().getService(FileManager::class.java).openFile(file)
        }
    }

    companion object {
        private const val serialVersionUID = 0L
    }
}
