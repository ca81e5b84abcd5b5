package com.evretor.ide.java

import com.evretor.app.core.AppContext
import com.evretor.console.Console
import com.evretor.editor.EditorWindow
import com.evretor.ide.Project
import com.evretor.java.index.JavaContext
import com.evretor.java.index.JavaIndex
import com.evretor.java.index.JavaParser
import java.io.File

/**
 * A folder of Java sources under "src". Its index holds the classes of every source that parses.
 */
open class JavaProject(protected val appContext: AppContext, root: File) : Project(root) {

    private val context = JavaContext()
    private val index = JavaIndex()

    init {
        context.addIndex(index)
    }

    val sourceDir: File
        get() = File(root, "src/main/java").takeIf { it.isDirectory } ?: File(root, "src")

    fun getSources(): List<File> = sourceDir.walk().filter { it.isFile && it.name.endsWith(".java") }.toList()

    /** Parses every source into the index; a source that does not parse is left out. */
    fun reindex() {
        for (file in getSources()) {
            val text = file.readText()
            try {
                val unit = com.github.javaparser.JavaParser.parse(file)
                val source = JavaParser(context).parse(unit, text)
                source.getClasses().forEach { index.putClass(source.packageName!!, it) }
            } catch (e: Throwable) {
                // skipped until it parses
            }
        }
    }

    override fun getIndex(): JavaIndex = index

    override fun hasUnsavedFiles(): Boolean = appContext.getWindowManager().findWindows(EditorWindow::class.java)
        .any { it.isModified && it.file?.absolutePath?.startsWith(root.absolutePath + File.separator) == true }

    /** Runs the first source with a main method in the console through javabuilder. */
    override fun runProject() {
        val main = getSources().firstOrNull {
            Regex("static\\s+void\\s+main\\s*\\(").containsMatchIn(it.readText())
        } ?: return
        appContext.getService(Console::class.java).execute("javabuilder", "-r", main.path)
    }

    companion object {
        fun load(appContext: AppContext, root: File): JavaProject? {
            return JavaProject(appContext, root).apply { reindex() }
        }
    }
}
