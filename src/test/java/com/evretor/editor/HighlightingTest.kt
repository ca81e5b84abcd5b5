/*
 * Checks the syntax colouring of each editor window against its own colour settings. For each
 * sample, the test opens an editor on a temporary file. It then compares the colour found at each
 * listed word with the default of the setting that should colour it. That default is read from the
 * Setting annotation on the window method named after the setting. A C file then checks switching
 * highlighting off and on, and shows that applying a colour again replaces the highlight rather
 * than adding another one.
 */
package com.evretor.editor

import com.evretor.settings.Setting
import com.evretor.terminal.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the Android views and main looper, so the editor windows can run on the
 * JVM.
 */
@RunWith(RobolectricTestRunner::class)
class HighlightingTest {

    /** A file of each language, and which of its words each colour setting must colour. */
    private val samples = listOf(
        Triple("main.c", "int x; // if note\nchar *s = \"text\"; #define A", mapOf("int" to "Keywords", "// if" to "SingleLineComments", "if note" to "SingleLineComments", "\"text\"" to "DoubleQuotes", "#define" to "Macros")),
        Triple("main.cpp", "class A {}; /* note */ auto s = 'c';", mapOf("class" to "Keywords", "/* note" to "MultiLineComments", "'c'" to "Quotes")),
        Triple("Main.cs", "namespace A { string s = \"text\"; } // note", mapOf("namespace" to "Keywords", "string" to "Keywords", "\"text\"" to "DoubleQuotes", "// note" to "SingleLineComments")),
        Triple("style.css", "/* note */\nbody { color: red; }", mapOf("body" to "Selectors", "color" to "Properties", " red" to "Values", "/* note" to "Comments")),
        Triple("build.gradle", "def x = \"text\" // note\nclass A {}", mapOf("def" to "Keywords", "class" to "Keywords", "\"text\"" to "DoubleQuotes", "// note" to "SingleLineComments")),
        Triple("Main.java", "public class A { String s = \"text\"; } // note", mapOf("public" to "Keywords", "\"text\"" to "DoubleQuotes", "// note" to "SingleLineComments")),
        Triple("g.jj", "TOKEN : { <A: \"text\"> } // note\n/* more */", mapOf("\"text\"" to "DoubleQuotes", "// note" to "SingleLineComments", "/* more" to "MultiLineComments")),
        Triple("app.js", "function f() { return 'c' + \"text\"; } // note", mapOf("function" to "Keywords", "return" to "Keywords", "'c'" to "Quotes", "\"text\"" to "DoubleQuotes", "// note" to "SingleLineComments")),
        Triple("Main.kt", "fun main() { val s = \"text\" } // note", mapOf("fun" to "Keywords", "val" to "Keywords", "\"text\"" to "DoubleQuotes", "// note" to "SingleLineComments")),
        Triple("page.html", "<div class=\"text\">x</div><!-- note -->", mapOf("div" to "Elements", "class" to "Attributes", "\"text\"" to "Values", "<!-- note" to "Comments")),
        Triple("main.m", "@interface A\nid x = nil; // note\nchar *s = \"text\";", mapOf("@interface" to "Directives", "nil" to "Keywords", "// note" to "SingleLineComments", "\"text\"" to "DoubleQuotes")),
        Triple("main.py", "def f():\n    return \"if\" # if note", mapOf("def" to "Keywords", "return" to "Keywords", "\"if\"" to "DoubleQuotes", "if\" #" to "DoubleQuotes", "# if" to "SingleLineComments", "if note" to "SingleLineComments")),
        Triple("q.py", "s = 'text'", mapOf("'text'" to "Quotes", "xt'" to "Quotes")),
        Triple("run.sh", "# note\necho \"text\" \$HOME", mapOf("echo" to "Keywords", "\$HOME" to "Keywords", "\"text\"" to "DoubleQuotes", "# note" to "Comment")),
        Triple("main.swift", "func f() { let s = \"text\" } // note", mapOf("func" to "Keywords", "let" to "Keywords", "\"text\"" to "DoubleQuotes", "// note" to "SingleLineComments")),
        Triple("main.\u0623\u0644\u0641\u064a\u0629", "\u0635\u0646\u0641 \u0627 = \"text\" // note", mapOf("\u0635\u0646\u0641" to "Keywords", "\"text\"" to "DoubleQuotes", "// note" to "SingleLineComments")),
    )

    /** Words in comments and strings take their colour, not the keywords'. */
    @Test
    fun eachLanguageColoursItsWordsInTheColourOfItsSettingAndNothingElse() {
        // One app context serves every sample, and each sample opens its own window in it.
        val app = startApp()
        // Each expected entry maps a piece of text to a setting name. The test takes the colour
        // from that piece of text.
        for ((name, text, expected) in samples) {
            val window = openIn(app, tempFile(name, text))
            for ((word, setting) in expected) {
                // The setting name is also the name of a public method on the window that takes
                // one Int. The expected colour is that method's annotated default, so for main.c
                // and "int" it is the defaultInt of Keywords(Int). A window without such a method
                // throws NoSuchMethodException, and the test fails there.
                val colour = window.javaClass.getMethod(setting, Int::class.java).getAnnotation(Setting::class.java)!!.defaultInt
                // The message names both the file and the word, so a failure points to the exact
                // sample that broke.
                assertEquals("$name: $word", colour, window.colourOf(word))
            }
        }
        // Switched off, the colours go and stay off while the text changes.
        val window = openIn(app, tempFile("off.c", "int x;"))
        window.EnableHighlighting(false)
        assertNull(window.colourOf("int"))
        // The text is edited while highlighting is off. The check after idle() covers work started
        // by the edit, not just the state right after the switch.
        window.text.append(" int y;")
        idle()
        assertNull(window.colourOf("int"))
        window.EnableHighlighting(true)
        assertEquals(window.colourOf("int"), window.colourOf("int", 3))
        // A colour set again replaces the old one for the same pattern.
        val count = window.editorView.highlights.size
        (window as com.evretor.editor.c.CEditorWindow).Keywords(0xFF00AA00.toInt())
        window.onSettingsApplied()
        idle()
        // The highlight count was taken before the colour changed. If a second highlight were
        // added for the keyword pattern instead of replacing the first, the count would grow.
        assertEquals(count, window.editorView.highlights.size)
        assertEquals(0xFF00AA00.toInt(), window.colourOf("int", 3))
    }
}
