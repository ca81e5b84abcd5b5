/*
 * Runs files from their editor windows and checks the output that results. Shell and JavaScript
 * files print into a Console window, and JavaCC and Alif files run their tools in terminal
 * windows. The JavaScript analyser reports problems as symbols in the editor's symbol view. Each
 * test opens a temporary file and calls Run, or edits the text. It then polls with waitUntil until
 * the expected line, file or symbol appears.
 */
package com.evretor.editor

import com.evretor.app.core.AppContext
import com.evretor.app.ui.Window
import com.evretor.console.Console
import com.evretor.console.ConsoleWindow
import com.evretor.editor.alif.AlifEditorWindow
import com.evretor.editor.javacc.JavaCCEditorWindow
import com.evretor.editor.javascript.JavaScriptEditorWindow
import com.evretor.editor.shellscript.ShellScriptEditorWindow
import com.evretor.ide.Problem
import com.evretor.terminal.TerminalWindow
import com.evretor.terminal.lines
import com.evretor.terminal.startApp
import com.evretor.terminal.terminalViewIn
import com.evretor.terminal.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RunTest {

    /**
     * A window counts as showing the text only if it has a terminal view and one of its lines
     * contains the text. A window with no terminal view gives false, not null.
     */
    private fun Window.shows(text: String) = terminalViewIn()?.lines()?.any { text in it } == true

    /** The Console service is switched off in this build; the run jobs need it. */
    private fun startWithConsole(): AppContext = startApp().apply { serviceManager.services.add(Console(this)) }

    @Test
    fun shellScriptAndJavaScriptRunInTheConsole() {
        val app = startWithConsole()
        // The shell expands $0 to the script's path, so the expected line appears only if the
        // script really ran from its saved file. The source itself never contains that line.
        val script = openIn(app, tempFile("hello.sh", "echo from-\$0-script\n")) as ShellScriptEditorWindow
        script.Run()
        val console = app.windowManager.findWindowByType(ConsoleWindow::class.java)!!
        waitUntil { console.shows("from-${script.file!!.path}-script") }

        // The source holds 'from-' and 'rhino' as separate literals, so "from-rhino" can only come
        // from running the script.
        val js = openIn(app, tempFile("hello.js", "print('from-' + 'rhino')\n")) as JavaScriptEditorWindow
        js.Run()
        // This waits on the console window found for the shell run, so the JavaScript output must
        // land in that same window.
        waitUntil { console.shows("from-rhino") }
    }

    @Test
    fun javaCCAndAlifRunTheirToolsInATerminal() {
        val app = startApp()
        // A minimal grammar for a parser class named Calc with one production. A successful javacc
        // run writes Calc.java beside the grammar file.
        val grammar = "PARSER_BEGIN(Calc) public class Calc {} PARSER_END(Calc)\nvoid Start() : {} { \"a\" }\n"
        val javacc = openIn(app, tempFile("Calc.jj", grammar)) as JavaCCEditorWindow
        javacc.Run()
        val terminal = app.windowManager.findWindowByType(TerminalWindow::class.java)!!
        // Both the generated file and the terminal's success message are required, with a raised
        // wait limit for the external tool.
        waitUntil(60) { File(javacc.file!!.parentFile, "Calc.java").exists() && terminal.shows("successfully") }
        // A folder name with a space stays one argument of cd and javacc.
        val spaced = File(javacc.file!!.parentFile, "my grammars").apply { mkdir() }
        (openIn(app, File(spaced, "Calc.jj").apply { writeText(grammar) }) as JavaCCEditorWindow).Run()
        // Here only the generated file is checked, inside the folder whose name contains a space.
        waitUntil(60) { File(spaced, "Calc.java").exists() }

        val alif = openIn(app, tempFile("a.\u0623\u0644\u0641\u064a\u0629", "\u0635\u0646\u0641 \u0627\n")) as AlifEditorWindow
        alif.Run()
        // All terminal windows are searched, because the Alif run's output is not tied to the one
        // javacc used.
        val terminals = app.windowManager.findWindows(TerminalWindow::class.java)
        // The builder is a stand-in (stubs/alifbuilder): the test checks that it gets the file.
        waitUntil { terminals.any { it.shows("would build ${alif.file!!.path}") } }
    }

    @Test
    fun javaScriptAnalyserMarksASyntaxErrorOnItsLine() {
        val app = startApp()
        val js = openIn(app, tempFile("bad.js", "var a = 1;\nvar x = ;\n")) as JavaScriptEditorWindow
        // Problems are read back from the symbol view: each child is a SymbolImageView, and each
        // of its symbols carries a Problem as data. A symbol holding other data would make the
        // cast fail.
        fun problems() = (0 until js.symbolView.childCount).flatMap {
            (js.symbolView.getChildAt(it) as com.evretor.editor.SymbolView.SymbolImageView).symbols.map { s -> s.data as Problem }
        }
        waitUntil(30) { problems().isNotEmpty() }
        val problem = problems().single()
        assertEquals(Problem.Type.ERROR to 1, problem.type to problem.line)
        assertEquals(js.file, problem.file)
        // The symbol must use the error icon, the colour red and the same Problem, at that line.
        assertTrue(js.symbolView.hasSymbol(SymbolView.Symbol(com.evretor.app.R.drawable.ic_error_outline_24dp, android.graphics.Color.RED, problem), 1))

        // Replacing the whole text with valid code must clear the problems, so analysis reruns
        // after an edit.
        js.text.replace(0, js.text.length, "var a = 1;\n")
        waitUntil(30) { problems().isEmpty() }
        // Output beyond the pipe's buffer: the warning still comes.
        js.text.replace(0, js.text.length, "for (var i = 0; i < 20000; i++) print('line ' + i)\n")
        // Any warning will do; the test does not fix its line or message.
        waitUntil(30) { problems().any { it.type == Problem.Type.WARNING } }
    }
}
