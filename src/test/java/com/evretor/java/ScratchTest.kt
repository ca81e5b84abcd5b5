package com.evretor.java

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import com.evretor.editor.java.JavaEditorWindow

@RunWith(RobolectricTestRunner::class)
class ScratchTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun scratch() {
        val window = openJava(startApp(), File(tmp.newFolder(), "Main.java").apply { writeText(MAIN) })
        fun field(n: String) = JavaEditorWindow::class.java.getDeclaredField(n).apply { isAccessible = true }.get(window)
        println("enabled=" + field("autocompletionEnabled") + " engine=" + field("autocompletionEngine"))
        val at = window.text.indexOf("    }\n}")
        window.type(at, "p.")
        val engine = field("autocompletionEngine") as com.evretor.java.autocompletion.AutoCompletionEngine
        val pos = engine.javaClass.getDeclaredField("position").apply { isAccessible = true }.get(engine)
        println("position=$pos at=$at")
        Thread.sleep(3000)
        println("suggestions=" + engine.computeSuggestions())
        val text = window.text.toString().replace("\"sum \"", "\"\"")
        val split = text.indexOf("p.\n") + 1
        val ops = com.evretor.java.autocompletion.OperandLexer.splitOperands(split, text)
        println("ops=" + ops)
        val parser = com.evretor.java.autocompletion.OperandParser(com.evretor.java.index.JavaContext(), split, text)
        println("owner=" + parser.parse(ArrayList(ops)))
    }
}
