/*
 * Checks that calling Workspace.Show twice leaves one WorkspaceWindow titled "Workspace". Its tree
 * must show a single root node, the folder stored in the "Workspace.Workspace Path" setting.
 */
package com.evretor.workspace

import com.evretor.terminal.startApp
import com.evretor.filemanager.FileNode
import com.evretor.filemanager.findAll
import com.evretor.settings.SettingsManager
import com.evretor.tree.ChildView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkspaceTest {
    @Test
    fun showOpensTheWorkspaceTreeOnceAndReusesIt() {
        val app = startApp()
        // A fresh temporary folder is used, so the only expected root is exactly this path.
        val folder = java.nio.file.Files.createTempDirectory("workspace").toString()
        app.getService(SettingsManager::class.java).setValue("Workspace.Workspace Path", folder)
        val workspace = Workspace(app)
        workspace.Show()
        workspace.Show()
        // single() fails if the second Show opened another window instead of reusing the first.
        val window = app.windowManager.findWindows(WorkspaceWindow::class.java).single()
        assertEquals("Workspace", window.title)
        val roots = window.rootView.findAll(ChildView::class.java).map { it.node }
        assertEquals(listOf(FileNode(folder)), roots)
    }
}
