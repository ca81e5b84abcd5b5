/*
 * Service whose two New-menu actions each build the matching web template dialog with the app
 * context and open it; nothing is kept between calls.
 */
package com.evretor.templatemanager

import com.evretor.app.core.AppContext
import com.evretor.app.core.Service
import com.evretor.app.ui.UIAction
import com.evretor.templatemanager.web.NewWebPageDialog
import com.evretor.templatemanager.web.NewWebProjectDialog

/**
 * Adds the template dialogs to the New menu.
 */
class TemplateManager(appContext: AppContext) : Service(appContext) {

    @UIAction(location = "New", label = "Web page")
    fun NewWebPage() {
        NewWebPageDialog(appContext).open()
    }

    @UIAction(location = "New", label = "Web project")
    fun NewWebProject() {
        NewWebProjectDialog(appContext).open()
    }
}
