/*
 * Exercises a Java project built in a temporary folder with three sources under src/demo: operand
 * parsing for autocompletion against the project's index, warning symbols in an opened project
 * file, running the project over unsaved edits, and adding imports of project classes. The project
 * helper writes the files, JavaProject.load turns the folder into an index, and openJava opens one
 * file so that its window picks up the project. Checks that depend on background work wait with
 * waitUntil(30).
 */
package com.evretor.java

import com.evretor.terminal.startApp
import com.evretor.terminal.confirm
import com.evretor.terminal.lines
import com.evretor.terminal.terminalViewIn
import com.evretor.console.Console
import com.evretor.console.ConsoleWindow
import com.evretor.terminal.waitUntil
import android.text.Selection
import com.evretor.app.R
import com.evretor.editor.SymbolView
import com.evretor.editor.java.ImportManager
import com.evretor.ide.Problem
import com.evretor.ide.java.JavaProject
import com.evretor.java.autocompletion.OperandLexer
import com.evretor.java.autocompletion.OperandParser
import com.evretor.java.index.JavaClass
import com.evretor.java.index.JavaConstructor
import com.evretor.java.index.JavaContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JavaProjectTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** A project: demo.Shape, demo.Point extends Shape (in their own files) and demo.Main. */
    private fun project(main: String): File {
        // TemporaryFolder refuses a folder name that already exists, so project can be called only
        // once per test.
        val root = tmp.newFolder("project")
        val dir = File(root, "src/demo").apply { mkdirs() }
        // Shape supplies the inherited field name; Point adds a private field secret and two
        // overloads of move with different return types.
        File(dir, "Shape.java").writeText("package demo;\npublic class Shape {\n    public String name;\n    public Shape() {}\n}\n")
        File(dir, "Point.java").writeText(
            "package demo;\npublic class Point extends Shape {\n    public int x;\n    private int secret;\n" +
                "    public Point() {}\n    public Point move(int dx) { return this; }\n" +
                "    public String move(int dx, int dy) { return null; }\n}\n"
        )
        File(dir, "Main.java").writeText(main)
        return root
    }

    /**
     * split is the index of the last character, the dot, so the lexer cuts the operand chain that
     * ends there and the parser resolves it to the class whose members would be offered, or null.
     */
    private fun owner(context: JavaContext, text: String): JavaClass? {
        val split = text.length - 1
        return OperandParser(context, split, text).parse(ArrayList(OperandLexer.splitOperands(split, text))) as JavaClass?
    }

    @Test
    fun operandsFollowProjectClassesOverloadsArraysAndInheritance() {
        val root = project("package demo;\nclass Main {}\n")
        val context = JavaContext().apply { addIndex(JavaProject.load(startApp(), root)!!.getIndex()) }
        val head = "package demo;\nclass Main {\n    void f(Point p, Point[] ps) {\n        "
        // The overload is chosen by argument count: move(1) yields Point, while move(1, 2) yields
        // String, for which owner gives null in this context that holds only the project index.
        assertEquals("demo.Point", owner(context, "$head p.")!!.getQualifiedName())
        assertEquals("demo.Point", owner(context, "$head p.move(1).")!!.getQualifiedName())
        assertNull(owner(context, "$head p.move(1, 2)."))
        // Indexing an array of Point gives its element type.
        assertEquals("demo.Point", owner(context, "$head ps[0].")!!.getQualifiedName())
        assertEquals("demo.Shape", owner(context, "$head new Shape().")!!.getQualifiedName())

        // allMembers takes in the field inherited from Shape as well as Point's own x, but not
        // Shape's constructor, while getMembers on Point does hold Point's own constructor.
        val members = owner(context, "$head p.")!!.allMembers().map { it.toString() }
        assertTrue(members.toString(), "name : String" in members && "x : int" in members)
        assertFalse(members.toString(), members.any { it.startsWith("Shape(") })
        assertTrue(owner(context, "$head p.")!!.getMembers().any { it is JavaConstructor })
    }

    @Test
    fun aProjectFileSeesItsOtherSourcesAndGetsWarningSymbols() {
        val root = project(
            "package demo;\nclass Main {\n    private int unused;\n    Point p = new Point();\n}\n"
        )
        val main = File(root, "src/demo/Main.java")
        val window = openJava(startApp(), main)
        assertTrue(window.project is JavaProject)
        val warning = Problem(Problem.Type.WARNING, "The value of the field Main.unused is not used", main, 2)
        waitUntil(30) { window.symbolView.hasSymbol(SymbolView.Symbol(R.drawable.ic_error_outline_24dp, -0x7400, warning), 2) }
        // A warning alone leaves the window's icon at the edit icon.
        assertEquals(R.drawable.ic_edit_24dp, window.icon)
    }

    @Test
    fun runConfirmedOverUnsavedFilesRunsTheProject() {
        val root = project("package demo;\nclass Main {\n    public static void main(String[] a) { System.out.println(\"project run\"); }\n}\n")
        // The Console service is added so that Run has a console window to write to.
        val app = startApp().apply { serviceManager.services.add(Console(this)) }
        // The window opened is Point.java, yet the output checked comes from Main's main, so Run
        // runs the project rather than the open file.
        val window = openJava(app, File(root, "src/demo/Point.java"))
        // Appending a space leaves the file unsaved, which makes Run ask for the confirmation that
        // confirm then answers.
        window.text.append(" ")
        window.Run()
        confirm()
        val console = app.windowManager.findWindowByType(ConsoleWindow::class.java)!!
        waitUntil(30) { console.terminalViewIn()?.lines()?.any { it.trim() == "project run" } == true }
    }

    @Test
    fun importOffersProjectClassesAndAddsALineOnce() {
        // Main.java declares package other although it lies in src/demo, so Point needs an import
        // from demo.
        val root = project("package other;\n\nimport java.util.List;\n\nclass Main {\n    Point p;\n}\n")
        val window = openJava(startApp(), File(root, "src/demo/Main.java"))
        Selection.setSelection(window.text, window.text.indexOf("Point"))
        val imports = ImportManager(window)
        assertEquals("demo.Point", imports.findClasses("Point").first())
        // The second call leaves the text unchanged; the one new line goes right after the
        // existing import block.
        imports.addImport("demo.Point")
        imports.addImport("demo.Point")
        assertEquals(
            "package other;\n\nimport java.util.List;\nimport demo.Point;\n\nclass Main {\n    Point p;\n}\n",
            window.text.toString()
        )
    }
}
