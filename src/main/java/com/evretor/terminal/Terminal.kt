/*
 * A service that contributes two menu actions, one opening a terminal window and one creating a
 * shell script. Show builds a new TerminalWindow on each call, and init must run before open.
 * NewShellScript opens a save dialog limited to the "sh" extension. When a file is chosen, the
 * listener writes a starter script, marks it executable and opens it in the shell script editor.
 * If the write fails, it shows a toast instead.
 */
package com.evretor.terminal

import android.widget.Toast
import com.evretor.app.core.AppContext
import com.evretor.app.core.Service
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build
import com.evretor.editor.shellscript.ShellScriptEditorWindow
import com.evretor.filemanager.FileDialog
import com.evretor.filemanager.writeText
import java.io.File
import java.io.IOException

/**
 * The [Terminal] is a little service that adds ui actions to show
 * a [TerminalWindow] and to create shell scripts.
 */
@Build(packages = arrayOf("com.evretor.ide", "com.evretor.ide.java",
        "com.evretor.terminal", "com.evretor.editor.shellscript", "com.evretor.pyconsole"))
class Terminal(appContext: AppContext) : Service(appContext) {

    override val requiredServices: List<Class<*>>
        get() {
        return listOf(TerminalWindow::class.java)
    }

    /**
     * Open new instance of [TerminalWindow]
     */
    @UIAction(location = "Show", label = "Terminal")
    fun Show() {
        // Existing terminals are never reused; each call starts a separate window and session.
        val terminal = TerminalWindow()
        terminal.init(appContext)
        terminal.open()
        Toast.makeText(context, "A new terminal was opened",
                Toast.LENGTH_LONG).show()
    }

    /**
     * Show file dialog to create shell script file and open it in
     * [ShellScriptEditorWindow]
     */
    @Build(packages = arrayOf("com.evretor.ide", "com.evretor.terminal",
            "com.evretor.editor.shellscript"))
    @UIAction(location = "New::Shell", label = "Script")
    fun NewShellScript() {
        val fileDialog = FileDialog(appContext)
        fileDialog.setMode(FileDialog.SAVE_MODE)
        fileDialog.title = "New Script"
        fileDialog.setFileExtension("sh")
        // The starter script runs under the Android system shell at /system/bin/sh.
        val script = "#!/system/bin/sh\n\n" + "echo Hello, World!\n"
        fileDialog.setOnFileSelectedListener { file: File ->
            try {
                writeText(script, file)
                // The Boolean result of setExecutable is ignored, so a file whose executable bit
                // could not be set still opens in the editor.
                file.setExecutable(true)
            } catch (e: IOException) {
                e.printStackTrace()
                Toast.makeText(context, "Couldn't create shell script",
                        Toast.LENGTH_LONG).show()
                // The listener returns false when the write fails and true once the editor has
                // been opened.
                return@setOnFileSelectedListener false
            }

            val shellScriptEditorWindow = ShellScriptEditorWindow()
            shellScriptEditorWindow.init(appContext)
            shellScriptEditorWindow.open(file)
            return@setOnFileSelectedListener true
        }
        fileDialog.open()
    }

}
