/*
 * Tests the Java editor's tools on a single Main.java in a temporary folder: member completion
 * after a dot, the operand lexer, JavaNode cloning, the Import action, the hierarchy window, error
 * symbols from checking the source, and Run with the console. MAIN has a blank line inside main
 * where text is typed; MODERN prints "sum 5 point" when run. openJava and type are also used by
 * JavaProjectTest, which opens its project files the same way.
 */
package com.evretor.java

import com.evretor.filemanager.findAll
import com.evretor.filemanager.idle
import com.evretor.terminal.startApp
import com.evretor.terminal.waitUntil
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.text.Selection
import android.view.View
import android.view.ViewGroup
import com.evretor.app.R
import com.evretor.app.core.AppActivity
import com.evretor.app.core.AppContext
import com.evretor.console.Console
import com.evretor.console.ConsoleWindow
import com.evretor.editor.Editor
import com.evretor.editor.java.JavaEditorWindow
import com.evretor.editor.java.JavaHierarchyWindow
import com.evretor.editor.SymbolView
import com.evretor.ide.Problem
import com.evretor.java.autocompletion.AutoCompletionEngine
import com.evretor.java.autocompletion.OperandLexer
import com.evretor.java.index.JavaContext
import com.evretor.java.index.JavaNode
import com.evretor.lang.AutoCompletionListView
import com.evretor.lang.AutoCompletionView
import com.evretor.terminal.lines
import com.evretor.terminal.terminalViewIn
import com.evretor.tree.ChildView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The text "\n\n    }" occurs only at the blank line inside main, which the completion test uses
 * to find where to type; Point's private field hidden is there to be left out of the suggestions.
 */
const val MAIN = """public class Main {
    public static void main(String[] args) {
        Point p = new Point();
        System.out.println("sum " + p.sum(2, 3));

    }
}

class Point {
    int x;
    private int hidden;
    int sum(int a, int b) { return a + b; }
    void reset() {}
}
"""

/** Correct at a current source level: an annotation, generics, the diamond and a for-each loop. */
const val MODERN = """public class Main {
    public static void main(String[] args) {
        Point p = new Point();
        java.util.List<String> names = new java.util.ArrayList<>();
        names.add("sum " + p.sum(2, 3));
        for (String name : names) System.out.println(name + " " + p);
    }
}

class Point {
    int sum(int a, int b) { return a + b; }
    @Override
    public String toString() { return "point"; }
}
"""

/** Opens the file through the editor's own entry, as the Java editor is off in this build. */
fun openJava(app: AppContext, file: File): JavaEditorWindow {
    // Editor.findWindow picks the window type from the file's URI; init has to run before open.
    val window = Editor.findWindow(Uri.fromFile(file)) as JavaEditorWindow
    window.init(app)
    window.open(Uri.fromFile(file))
    idle()
    return window
}

/**
 * Each character is inserted alone and the caret moved after it, so the editor sees separate
 * keystrokes as from a keyboard; the looper runs once at the end.
 */
fun JavaEditorWindow.type(at: Int, typed: String) {
    for ((i, c) in typed.withIndex()) {
        text.insert(at + i, c.toString())
        Selection.setSelection(text, at + i + 1)
    }
    idle()
}

@RunWith(RobolectricTestRunner::class)
class JavaToolsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Each call makes a new folder, so one test can write several Main.java files without them
     * clashing.
     */
    private fun mainFile(text: String = MAIN) = File(tmp.newFolder(), "Main.java").apply { writeText(text) }

    @Test
    fun dotAfterAVariableListsItsClassMembersAndPickingAMethodAddsParentheses() {
        val window = openJava(startApp(), mainFile())
        // Adding 1 skips the first newline, so "p." lands at the start of the empty line inside
        // main.
        window.type(window.text.indexOf("\n\n    }") + 1, "p.")
        var list: AutoCompletionListView? = null
        // The popup appears only once completion has finished, so the latest popup window is read
        // again on each try until it holds rows.
        waitUntil(30) {
            list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.contentView as AutoCompletionListView?
            list != null && list!!.adapter.count > 0
        }
        val adapter = list!!.adapter
        val names = (0 until adapter.count).map { (adapter.getItem(it) as com.evretor.tree.Node).getName() }
        // Only x, sum and reset are listed, in that order; the private field hidden is left out.
        assertEquals(listOf("reset", "sum", "x"), names)
        // The worker keeps the editor's text, so computing the request again gives the same list.
        val engine = JavaEditorWindow::class.java.getDeclaredField("autocompletionEngine").apply { isAccessible = true }.get(window)
        assertEquals(names, (engine as AutoCompletionEngine).computeSuggestions()!!.map { it.getName() })

        val row = adapter.getView(names.indexOf("sum"), null, list!!) as AutoCompletionView
        // The row's first child is the part that takes the click; picking a method inserts its
        // name with empty parentheses.
        row.getChildAt(0).performClick()
        idle()
        assertTrue(window.text.toString(), window.text.contains("p.sum()"))
        // Where the caret lands between the parentheses follows the text's layout, which only
        // Robolectric's native graphics measure, and those have no Linux Arm build: not checked.
    }

    @Test
    fun aVariableWhoseNameBeginsWithNewIsSplitAtItsDot() {
        // 15 is the index of the dot in "int n = newList.", which has 16 characters; the name
        // starting with new must stay one operand, with an empty operand after the dot.
        assertEquals(listOf("newList", ""), OperandLexer.splitOperands(15, "int n = newList."))
    }

    @Test
    fun childrenAddedToACloneStayOutOfTheOriginal() {
        val context = JavaContext()
        val node = JavaNode(context)
        node.addChild(JavaNode(context).apply { setName("a") })
        (node.clone() as JavaNode).addChild(JavaNode(context).apply { setName("b") })
        // The clone's child set is separate, so only "a" remains in the original.
        assertEquals(listOf("a"), node.getChildSet().map { it.getName() })
    }

    @Test
    fun importOffersClassesForTheNameAndAddsTheLine() {
        val window = openJava(startApp(), mainFile("package demo;\n\nclass A {\n    List<String> names;\n}\n"))
        // Adding 2 places the caret inside the word, between "Li" and "st".
        Selection.setSelection(window.text, window.text.indexOf("List") + 2)
        window.Import()
        idle()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        val items = dialog.items.map { it.toString() }
        assertTrue(items.toString(), "java.util.List" in items)
        dialog.clickOnItem(items.indexOf("java.util.List"))
        idle()
        // The import line goes directly after the package line, with no blank line between them.
        assertTrue(window.text.toString(), window.text.startsWith("package demo;\nimport java.util.List;\n"))
    }

    @Test
    fun hierarchyShowsMembersMovesTheCaretRefreshesAndToastsASyntaxError() {
        val app = startApp()
        val window = openJava(app, mainFile())
        window.Hierarchy()
        idle()
        // single fails unless exactly one hierarchy window is open.
        val hierarchy = app.windowManager.getWindows().filterIsInstance<JavaHierarchyWindow>().single()
        fun rows() = hierarchy.rootView.findAll(ChildView::class.java)
        assertEquals(listOf("Main", "main"), rows().map { it.node.getName() })

        // Clicking the main row moves the caret to the start of the method's declaration.
        rows().first { it.node.getName() == "main" }.findViewById<View>(R.id.node_layout)!!.performClick()
        idle()
        assertEquals(window.text.indexOf("public static void main"), Selection.getSelectionStart(window.text))

        // The new field goes in before main, and only refresh makes the tree show it.
        window.text.insert(window.text.indexOf("    public static"), "    int count;\n")
        hierarchy.refresh()
        idle()
        assertEquals(listOf("Main", "count", "main"), rows().map { it.node.getName() })

        // "@@" at the very start makes the text fail to parse.
        window.text.insert(0, "@@")
        hierarchy.refresh()
        assertEquals("Make sure the source code is syntactically correct", ShadowToast.getTextOfLatestToast())
        // Text that parses but holds no class: the same message, and the tree stays.
        ShadowToast.reset()
        window.text.clear()
        hierarchy.refresh()
        assertEquals("Make sure the source code is syntactically correct", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Main", "count", "main"), rows().map { it.node.getName() })
    }

    @Test
    fun aTypeErrorGetsAnErrorSymbolOnItsLineUntilFixed() {
        val file = mainFile(MODERN)
        val window = openJava(startApp(), file)
        val problem = Problem(Problem.Type.ERROR, "Type mismatch: cannot convert from Point to int", file, 2)
        val symbol = SymbolView.Symbol(R.drawable.ic_error_outline_24dp, Color.RED, problem)
        val at = window.text.indexOf("Point p")
        // Replacing the 5 characters of "Point" with "int" gives "int p = new Point();", a type
        // mismatch.
        window.text.replace(at, at + 5, "int")
        waitUntil(30) { window.symbolView.hasSymbol(symbol, 2) }
        assertEquals(R.drawable.ic_error_outline_24dp, window.icon)

        // Putting "Point" back over the 3 characters of "int" removes the error, and with it the
        // symbol and the error icon.
        window.text.replace(at, at + 3, "Point")
        waitUntil(30) { !window.symbolView.hasSymbol(symbol, 2) }
        assertEquals(R.drawable.ic_edit_24dp, window.icon)
    }

    @Test
    fun runShowsTheOutputOfTheMainMethodInTheConsole() {
        val app = startApp()
        app.serviceManager.services.add(Console(app))
        val window = openJava(app, mainFile(MODERN))
        window.Run()
        idle()
        val console = app.windowManager.getWindows().filterIsInstance<ConsoleWindow>().single()
        // MODERN prints "sum 5 point": sum(2, 3) is 5, and p prints through its toString as
        // "point".
        waitUntil(30) { console.terminalViewIn()?.lines()?.any { it.trim() == "sum 5 point" } == true }
    }
}
