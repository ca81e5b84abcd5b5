/*
 * Handles VIEW and EDIT intents by opening a suitable editor window. If an EditorWindow already
 * shows the same URI, that window is brought forward instead. Otherwise findWindow picks a window
 * class from the file extension, and it is used only if its class is enabled. If that fails and
 * the URI has the file scheme, the file utility's description of the file chooses between a shell
 * script editor and a plain text editor. receive returns whether any window was opened.
 */
package com.evretor.editor

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.evretor.app.core.AppContext
import com.evretor.app.core.IntentFilter
import com.evretor.app.core.IntentReceiver
import com.evretor.app.core.Service
import com.evretor.app.util.BuildNot
import com.evretor.app.util.isEnabled
import com.evretor.editor.alif.AlifEditorWindow
import com.evretor.editor.c.CEditorWindow
import com.evretor.editor.cpp.CppEditorWindow
import com.evretor.editor.csharp.CSharpEditorWindow
import com.evretor.editor.css.CSSEditorWindow
import com.evretor.editor.groovy.GroovyEditorWindow
import com.evretor.editor.java.JavaEditorWindow
import com.evretor.editor.javacc.JavaCCEditorWindow
import com.evretor.editor.javascript.JavaScriptEditorWindow
import com.evretor.editor.kotlin.KotlinEditorWindow
import com.evretor.editor.markup.MarkupEditorWindow
import com.evretor.editor.objectivec.ObjectiveCEditorWindow
import com.evretor.editor.phyton.PhytonEditorWindow
import com.evretor.editor.shellscript.ShellScriptEditorWindow
import com.evretor.editor.swift.SwiftEditorWindow
import com.evretor.filemanager.FileManager
import com.evretor.filemanager.readStreamText
import java.io.File

// An extension is "in" a Regex only when the whole extension matches it.
private operator fun Regex.contains(text: CharSequence) = matches(text)

@BuildNot(packages = ["com.evretor.jsconsole", "com.evretor.pyconsole", "com.evretor.filemanager"])
class Editor(appContext: AppContext) : Service(appContext), IntentReceiver {
    override val requiredServices: List<Class<*>>
        get() {
            return listOf(
                    EditorWindow::class.java,
                    JavaEditorWindow::class.java,
                    JavaCCEditorWindow::class.java,
                    AlifEditorWindow::class.java,
                    KotlinEditorWindow::class.java,
                    GroovyEditorWindow::class.java,
                    CEditorWindow::class.java,
                    CppEditorWindow::class.java,
                    CSharpEditorWindow::class.java,
                    JavaScriptEditorWindow::class.java,
                    CSSEditorWindow::class.java,
                    MarkupEditorWindow::class.java,
                    ObjectiveCEditorWindow::class.java,
                    ShellScriptEditorWindow::class.java,
                    SwiftEditorWindow::class.java,
                    PhytonEditorWindow::class.java)
        }

    @IntentFilter(actions = ["android.intent.action.VIEW", "android.intent.action.EDIT"])
    override fun receive(intent: Intent): Boolean {
        var intentHandled = false
        // An intent with no data is not handled.
        val uri: Uri = intent.data ?: return false

        for (w in windowManager.findWindows(EditorWindow::class.java)) {

            if (uri != w.uri) continue

            // The existing window is shown instead of opening a duplicate, and the intent counts
            // as handled.
            Toast.makeText(context, "Already exists", Toast.LENGTH_LONG).show()
            windowManager.showWindow(w)
            return true
        }

        val w = findWindow(uri)
        // An extension match whose window class is disabled falls through to the file-scheme check
        // below.
        if (w != null && isEnabled(w.javaClass)) {
            w.init(appContext)
            w.open(uri)
            intentHandled = true

        } else if (uri.scheme == "file") {

            // Let the "file" utility decide whether this is a shell script or plain text
            val file = File(uri.path)
            // -L makes the file utility follow symbolic links. Its whole output is read before the
            // process is destroyed.
            val result = AppContext.exec("file", "-L", file.path)
            val output = readStreamText(result.inputStream)
            result.destroy()

            val window = when {

                // Shell interpreters are checked before ASCII or UTF, because a script's
                // description can also mention its text encoding. If the shell editor is disabled,
                // the script opens in the plain editor.
                output.contains("/system/bin/sh") || output.contains("/bin/sh") || output.contains("/bin/bash") -> {
                    if(isEnabled(ShellScriptEditorWindow::class.java))
                        ShellScriptEditorWindow() else EditorWindow()
                }

                // Any other description, such as a binary file, yields null, and the intent stays
                // unhandled.
                output.contains("ASCII") || output.contains("UTF") -> EditorWindow()

                else -> null
            }

            if (window != null) {
                window.init(appContext)
                window.open(uri)
                intentHandled = true
            }
        }

        return intentHandled
    }

    companion object {

        fun findWindow(uri: String): EditorWindow? {
            return findWindow(Uri.parse(uri))
        }

        fun findWindow(uri: Uri): EditorWindow? {
            // Only the extension of the last path segment is used, and matching is case-sensitive,
            // so C and c select different branches.
            val ext = FileManager.getExtension(uri.lastPathSegment)

            // Branches are tried top to bottom and the first match wins. A Regex branch applies
            // only when the whole extension matches, through the contains operator defined above;
            // for example, cc selects CppEditorWindow.
            return when (ext) {

                "txt" -> EditorWindow()

                "\u0623\u0644\u0641\u064a\u0629" -> AlifEditorWindow()

                "java" -> JavaEditorWindow()

                "jj" -> JavaCCEditorWindow()

                in Regex("kt|kts") -> KotlinEditorWindow()

                in Regex("groovy|gradle") -> GroovyEditorWindow()

                "c" -> CEditorWindow()

                in Regex("cpp|cc|cxx|C|c\\+\\+|h|hpp|hh|h\\+\\+|hxx") -> CppEditorWindow()

                "cs" -> CSharpEditorWindow()

                "js", "json" -> JavaScriptEditorWindow()

                "css" -> CSSEditorWindow()

                in Regex("xml|html|htm") -> MarkupEditorWindow()

                in Regex("h|m|mm|C") -> ObjectiveCEditorWindow()

                "swift" -> SwiftEditorWindow()

                "sh" -> ShellScriptEditorWindow()

                "py" -> PhytonEditorWindow()

                else -> null
            }
        }

    }
}
