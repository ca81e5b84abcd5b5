package com.evretor.workspace

import com.evretor.filemanager.TreeFileWindow
import java.io.File

/**
 * Shows the folder of the Workspace Path setting as a file tree.
 */
class WorkspaceWindow : TreeFileWindow() {

    override fun init() {
        super.init()
        title = "Workspace"
        val root = File(Workspace.getWorkspacePath())
        root.mkdirs()
        setRoot(root)
    }

    companion object {
        private const val serialVersionUID = 0L
    }
}
