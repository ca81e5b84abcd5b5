/*
 * Compiles the editor's latest text with ecj on a daemon thread and turns ecj's text report into
 * problems on their lines. requestCheck stores a snapshot of the text in a volatile field and
 * interrupts the thread; close sets a flag and interrupts it too. If an interrupt lands during a
 * check, the result is dropped and the loop runs again on the newer text, so only the latest
 * request gets published. Subclasses add ecj arguments through arguments().
 */
package com.evretor.ide.java

import com.evretor.app.core.AppContext
import com.evretor.app.util.waitOn
import com.evretor.editor.java.JavaEditorWindow
import com.evretor.filemanager.readStreamText
import com.evretor.ide.Analyser
import com.evretor.ide.Problem
import com.evretor.packagemanager.PackageManager
import java.io.File
import java.util.regex.Pattern

/**
 * Compiles the editor's text with ecj on its own thread (with the project's sources on the source
 * path) and reports ecj's errors and warnings as problems on their lines.
 */
open class JavaAnalyser(private val project: JavaProject?, private val editor: JavaEditorWindow) : Analyser(), Runnable {

    constructor(editor: JavaEditorWindow) : this(null, editor)

    @Volatile
    private var closed = false
    @Volatile
    private var pending: String? = null
    /**
     * The thread starts during construction, so requestCheck can be called as soon as the analyser
     * exists.
     */
    private val thread = Thread(this).apply { isDaemon = true; start() }

    override fun requestCheck() {
        pending = editor.text.toString()
        thread.interrupt()
    }

    override fun close() {
        closed = true
        thread.interrupt()
    }

    override fun run() {
        // When true, the next pass skips the wait, so a check overtaken by a newer request reruns
        // at once.
        var again = false
        while (!closed) {
            if (!again) try {
                waitOn(this)
            } catch (e: InterruptedException) {
                // a check was asked for
            }
            again = false
            // Nothing has been requested yet, so the loop goes back to waiting.
            val text = pending ?: continue
            if (closed || !PackageManager.isInstalled("ecj")) continue
            checking = true
            try {
                val problems = check(text)
                // Thread.interrupted also clears the flag; an interrupt here means the text
                // changed mid-check, so the stale problems are dropped.
                if (Thread.interrupted()) again = true else publishProblems(problems)
            } catch (e: InterruptedException) {
                again = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
            checking = false
        }
    }

    /** Extra ecj arguments before the file. */
    protected open fun arguments(): List<String> {
        return if (project != null) listOf("-sourcepath", project.sourceDir.path) else emptyList()
    }

    private fun check(text: String): List<Problem> {
        // Each editor gets its own folder, so editors checked at the same time do not overwrite
        // each other's temp files.
        val dir = File(AppContext.getCacheDir(), "javaanalyser/${editor.hashCode()}")
        dir.mkdirs()
        // The temp file keeps the editor file's name, so Java's rule that a public class matches
        // its file name holds.
        val temp = File(dir, editor.file?.name ?: "Main.java")
        temp.writeText(text)
        val process = AppContext.exec(*(listOf("ecj", "-d", "none", "-proceedOnError", "-1.8", "-proc:none") + arguments() + temp.path).toTypedArray())
        // The output is read before waitFor, so ecj cannot stall on a full pipe.
        val output = readStreamText(process.inputStream)
        process.waitFor()
        val problems = ArrayList<Problem>()
        val matcher = PROBLEM.matcher(output)
        while (matcher.find()) {
            val path = matcher.group(2)
            // Reports on the temp file go to the editor's file; reports on other sources keep
            // their own path.
            val file = if (path == temp.absolutePath) editor.file ?: temp else File(path)
            val type = if (matcher.group(1) == "ERROR") Problem.Type.ERROR else Problem.Type.WARNING
            problems.add(Problem(type, matcher.group(4).trim(), file, matcher.group(3).toInt() - 1))
        }
        return problems
    }

    companion object {
        /** "1. ERROR in /x/A.java (at line 3)", the source line, the caret line, then the message. */
        private val PROBLEM = Pattern.compile(
            "\\d+\\. (ERROR|WARNING) in (.*?) \\(at line (\\d+)\\)\\n.*\\n.*\\n(.*)"
        )
    }
}
