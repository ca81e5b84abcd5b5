package com.evretor.editor.java

import android.app.AlertDialog
import android.text.Selection
import com.evretor.app.util.showToast
import com.evretor.java.index.JavaClass
import com.evretor.java.index.JavaIndex
import com.evretor.java.index.JavaNode
import com.evretor.java.index.JavaPackage
import java.util.regex.Pattern

/**
 * Offers the classes named like the word at the cursor, from the project's index and the
 * platform's common packages, and adds an import line for the one picked.
 */
class ImportManager(private val editor: JavaEditorWindow) {

    fun show() {
        val name = wordAtCursor()
        if (name.isEmpty()) {
            showToast(editor.context, "Put the cursor on a class name")
            return
        }
        val classes = findClasses(name)
        if (classes.isEmpty()) {
            showToast(editor.context, "No class found for $name")
            return
        }
        AlertDialog.Builder(editor.appContext.getActivity())
            .setTitle("Import")
            .setItems(classes.toTypedArray()) { _, which -> addImport(classes[which]) }
            .show()
    }

    private fun wordAtCursor(): String {
        val text = editor.text
        val cursor = Selection.getSelectionStart(text).coerceAtLeast(0)
        var start = cursor
        var end = cursor
        while (start > 0 && Character.isJavaIdentifierPart(text[start - 1])) start--
        while (end < text.length && Character.isJavaIdentifierPart(text[end])) end++
        return text.substring(start, end)
    }

    fun findClasses(name: String): List<String> {
        val found = LinkedHashSet<String>()
        (editor.project?.getIndex() as? JavaIndex)?.let { collect(it, name, found) }
        for (pkg in PACKAGES) {
            try {
                Class.forName("$pkg.$name", false, javaClass.classLoader)
                found.add("$pkg.$name")
            } catch (e: Throwable) {
                // not in this package
            }
        }
        return found.toList()
    }

    private fun collect(node: JavaNode, name: String, out: MutableSet<String>) {
        for (child in node.getChildSet()) {
            if (child is JavaClass && child.getName() == name) out.add(child.getQualifiedName())
            if (child is JavaPackage) collect(child, name, out)
        }
    }

    /** Inserts "import name;" after the last import, or else after the package line. */
    fun addImport(qualifiedName: String) {
        val text = editor.text
        if (Pattern.compile("^\\s*import\\s+" + Pattern.quote(qualifiedName) + "\\s*;", Pattern.MULTILINE).matcher(text).find()) return
        val matcher = Pattern.compile("^\\s*(import|package)\\b[^;]*;[^\\n]*\\n?", Pattern.MULTILINE).matcher(text)
        var offset = 0
        while (matcher.find()) offset = matcher.end()
        val line = "import $qualifiedName;\n"
        text.insert(offset, if (offset > 0 && text[offset - 1] != '\n') "\n$line" else line)
    }

    companion object {
        private val PACKAGES = listOf(
            "java.util", "java.io", "java.net", "java.nio", "java.text", "java.math", "java.util.regex",
            "java.util.concurrent", "android.app", "android.content", "android.os", "android.view",
            "android.widget", "android.graphics", "android.util", "android.net"
        )
    }
}
