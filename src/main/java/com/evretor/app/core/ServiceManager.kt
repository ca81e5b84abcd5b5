/*
 * Builds a fixed set of services when constructed, after registering itself on appContext. Each
 * service goes through addService, which skips classes that isEnabled rejects and registers intent
 * receivers with the intent dispatcher. Once every service is added, a task passed to
 * AppContext.runOnUiThread collects each listed service's annotated actions into the window
 * manager. getService then looks services up by class.
 */
package com.evretor.app.core

import com.evretor.app.ui.findActions
import com.evretor.app.util.isEnabled
import com.evretor.console.Console
import com.evretor.editor.Editor
import com.evretor.filemanager.FileManager
import com.evretor.git.Git
import com.evretor.htmlviewer.HtmlViewer
import com.evretor.jsconsole.JSConsole
import com.evretor.logcat.Logcat
import com.evretor.markdownviewer.MarkdownViewer
import com.evretor.packagemanager.PackageManager
import com.evretor.projectmanager.ProjectManager
import com.evretor.pyconsole.PyConsole
import com.evretor.settings.SettingsManager
import com.evretor.templatemanager.TemplateManager
import com.evretor.terminal.Terminal
import com.evretor.workspace.Workspace

class ServiceManager(private val appContext: AppContext) {
    val services = ArrayList<Service>()

    fun getWindowManager()
        = appContext.windowManager

    init {
        // Assigned before any service is constructed, so the manager can already be reached
        // through appContext while they are built.
        appContext.serviceManager = this
        addService(ProjectManager(appContext))
        addService(FileManager(appContext))
        addService(Console(appContext))
        addService(Terminal(appContext))
        addService(HtmlViewer(appContext))
        addService(MarkdownViewer(appContext))
        addService(Editor(appContext))
        addService(TemplateManager(appContext))
        addService(Logcat(appContext))
        addService(Workspace(appContext))
        addService(Git(appContext))
        addService(PackageManager(appContext))
        addService(JSConsole(appContext))
        addService(PyConsole(appContext))
        addService(SettingsManager(appContext))

        // Collect the UI actions of all registered services once startup has gone on
        AppContext.runOnUiThread {
            for (service in services)
                getWindowManager().getActions().addAll(findActions(service))
        }
    }

    fun addService(service: Service) {
        // A skipped service is never listed, so getService throws for it and its actions are never
        // collected.
        if (!isEnabled(service.javaClass)) return
        services.add(service)
        if (service is IntentReceiver)
            appContext.getIntentDispatcher().register(service)
    }

    /**
     * Returns the first listed instance, so passing a superclass matches a subclass. The unchecked
     * cast is backed by the isInstance test, and a missing service gives IllegalArgumentException.
     */
    fun <T : Service> getService(desiredServiceClass: Class<T>): T {
        for (service in services)
            if (desiredServiceClass.isInstance(service))
                return service as T
        throw IllegalArgumentException("${desiredServiceClass.simpleName} can't be found")
    }

    companion object {
        private const val TAG = "ServiceManager"
    }

}
