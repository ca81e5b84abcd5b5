package com.evretor.settings

import com.evretor.app.core.AppContext
import com.evretor.app.core.Service
import com.evretor.app.ui.UIAction

/**
 * Knows every setting declared by the services and the windows they name, keeps the user's values
 * and passes a changed value on to the open windows.
 */
class SettingsManager(appContext: AppContext) : Service(appContext) {

    private val prefs = settingsPreferences(appContext.getContext())

    /**
     * Declarations by key, gathered from the classes of the services, the windows they require
     * and this package's own list.
     */
    val declarations: Map<String, SettingDeclaration> by lazy {
        val classes = LinkedHashSet<Class<*>>()
        for (service in appContext.getServiceManager().services) {
            classes.add(service.javaClass)
            classes.addAll(service.requiredServices)
        }
        classes.addAll(knownClasses.mapNotNull { runCatching { Class.forName(it) }.getOrNull() })
        val map = LinkedHashMap<String, SettingDeclaration>()
        for (c in classes) for (d in findSettings(c)) if (!map.containsKey(d.key)) map[d.key] = d
        map
    }

    init {
        // Static fields take their stored values now: this is the last service built, and windows
        // restored at start (which may read them) come after the services.
        applyStaticSettings()
    }

    private fun applyStaticSettings() {
        for (d in declarations.values) if (d.member is java.lang.reflect.Field) d.apply(null, d.read(prefs))
    }

    /**
     * The stored value of the setting, or its declared default; null for an unknown key.
     */
    fun getValue(key: String): Any? = declarations[key]?.read(prefs)

    /**
     * Stores the value and applies it to the static field or the open windows that declare it.
     */
    fun setValue(key: String, value: Any) {
        val declaration = declarations[key] ?: throw IllegalArgumentException("No setting $key")
        declaration.write(prefs, value)
        if (declaration.member is java.lang.reflect.Field) {
            declaration.apply(null, value)
            return
        }
        for (window in windowManager.getWindows()) {
            if (!window.isInitialized) continue
            val own = findSettings(window.javaClass).find { it.key == key } ?: continue
            own.apply(window, value)
            if (window is OnSettingsAppliedListener) window.onSettingsApplied()
        }
    }

    @UIAction(location = "Show", label = "Settings")
    fun Settings() {
        val window = windowManager.findWindowByType(SettingsWindow::class.java)
        if (window != null) {
            windowManager.showWindow(window)
            return
        }
        SettingsWindow().also {
            it.init(appContext)
            it.open()
        }
    }

    companion object {
        /**
         * Classes declaring settings, named so that their settings are known (and listed) even
         * when no open window or enabled service names them.
         */
        private val knownClasses = listOf("terminal.TerminalWindow", "console.ConsoleWindow",
                "filemanager.FileManager", "filemanager.FileWindow", "workspace.Workspace",
                "editor.EditorWindow", "editor.alif.AlifEditorWindow", "editor.c.CEditorWindow",
                "editor.cpp.CppEditorWindow", "editor.csharp.CSharpEditorWindow",
                "editor.css.CSSEditorWindow", "editor.groovy.GroovyEditorWindow",
                "editor.java.JavaEditorWindow", "editor.javacc.JavaCCEditorWindow",
                "editor.javascript.JavaScriptEditorWindow", "editor.kotlin.KotlinEditorWindow",
                "editor.markup.MarkupEditorWindow", "editor.objectivec.ObjectiveCEditorWindow",
                "editor.phyton.PhytonEditorWindow", "editor.shellscript.ShellScriptEditorWindow",
                "editor.swift.SwiftEditorWindow").map { "com.evretor.$it" }
    }
}
