/*
 * Checks the open editor's JavaScript on a background thread that the constructor starts. Each
 * check saves the editor text to a cache file, runs the rhino command on it, and turns the
 * matching output lines into Problem entries for publishProblems. Between checks the thread waits
 * on its own monitor. requestCheck and close wake it by interrupting it, so a request made during
 * a check cuts that check short and another check follows.
 */
package com.evretor.ide.javascript

import com.evretor.app.core.AppContext
import com.evretor.app.util.sleepFor
import com.evretor.app.util.waitOn
import com.evretor.editor.javascript.JavaScriptEditorWindow
import com.evretor.filemanager.copyStream
import com.evretor.ide.Analyser
import com.evretor.ide.Problem
import com.evretor.packagemanager.PackageManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.regex.Pattern

class JavaScriptAnalyser(private val editor: JavaScriptEditorWindow) : Analyser(), Runnable {

    private var closed = false
    /**
     * Declared after closed, so the flag is already false when the new thread starts reading it.
     */
    private val thread = Thread(this).apply { start() }

    override fun requestCheck() {
        if (closed) throw IllegalStateException("Analyser has been closed")
        // The interrupt wakes the thread from waitOn, or breaks into a check that is still
        // running.
        thread.interrupt()
    }

    override fun run() {
        // Without the "rhino" package the thread ends at once, so later requestCheck calls never
        // produce a check.
        if (!PackageManager.isInstalled("rhino")) return
        try {
            waitOn(this)
        } catch (e: InterruptedException) {
            // Continue
        }

        while (!closed) {
            checking = true
            try {
                checkScript()
            } catch (e: InterruptedException) {
                // A check cut short by a newer request waits 1500 ms and then starts over on the
                // current editor text; checking stays true in the meantime.
                sleepFor(1500)
                continue
            }

            checking = false
            try {
                waitOn(this)
            } catch (e: InterruptedException) {
                // Continue
            }

        }
    }

    override fun close() {
        closed = true
        thread.interrupt()
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private fun checkScript() {
        // The folder is keyed by the editor's hash code so two open editors never write the same
        // temp file. The file keeps the script's own name.
        // A check asked for before the editor has its file waits for the next one.
        val name = editor.uri?.lastPathSegment ?: return
        val tempScript = File(AppContext.getCacheDir(), "${editor.hashCode()}/$name")
        // mkdir makes only the last folder, so this relies on the cache directory already
        // existing.
        tempScript.parentFile.mkdir()
        val stream = ByteArrayInputStream(editor.text.toString().toByteArray())
        try {
            FileOutputStream(tempScript).use {
                copyStream(stream, it)
            }
        } catch (e: IOException) {
            // A failed write is only printed, and rhino still runs on whatever the temp file
            // holds.
            e.printStackTrace()
        }

        val command = arrayOf("rhino", "-opt", "-1", "-w", "-strict", "-f", tempScript.path)
        val process = AppContext.exec(*command)

        val output = ByteArrayOutputStream()
        try {
            copyStream(process.inputStream, output)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        process.waitFor()

        val lines = output.toString()
        val matcher = Pattern.compile("js: (warning: )?\"(.*?)\", line (\\d+): (.*)").matcher(lines)
        val problems = mutableListOf<Problem>()
        while (matcher.find()) {
            val sourceFilePath = matcher.group(2)!!
            val sourceFile = if (sourceFilePath == tempScript.path) editor.file!! else File(sourceFilePath)
            val line = matcher.group(3).toInt() - 1
            val message = matcher.group(4)!!

            // Output lines whose message starts with these words are dropped and never reported as
            // problems.
            if (message.startsWith("Compilation produced")) continue
            val problemLevel =
                if (matcher.group(1) != null) Problem.Type.WARNING
                else Problem.Type.ERROR
            problems.add(Problem(problemLevel, message, sourceFile, line))
        }
        // The list is published even when empty, that is, when no output line matched.
        publishProblems(problems)
    }

}
