/*
 * Provides the workspace service: a UI action that shows the workspace window, and a
 * Setting-annotated workspace path that getWorkspacePath returns.
 */
package com.evretor.workspace

import com.evretor.app.core.AppContext
import com.evretor.app.core.Service
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build
import com.evretor.filemanager.FileManager
import com.evretor.settings.Setting
import com.evretor.settings.SettingType

/**
 * The workspace service.
 */
@Build(packages = ["com.evretor.ide", "com.evretor.ide.java"])
class Workspace(appContext: AppContext) : Service(appContext) {
    @UIAction(location = "Show", label = "Workspace")
    fun Show() {
        // Reuses an existing WorkspaceWindow instead of opening a second one; a new window is
        // given the app context through init before open.
        val window = windowManager.findWindowByType(WorkspaceWindow::class.java)
        if (window == null) {
            val newWindow = WorkspaceWindow()
            newWindow.init(appContext)
            newWindow.open()
        } else {
            window.show()
        }
    }

    companion object {
        @Setting(name = "Workspace Path", category = "Workspace", type = SettingType.FILE)
        private var workspacePath: String = FileManager.getRootPath() + "/workspace"

        fun getWorkspacePath(): String {
            return workspacePath
        }
    }
}
