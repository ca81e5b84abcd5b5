package com.evretor.terminal

import com.evretor.app.core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HelperScriptsTest {

    private fun exec(vararg command: String): Pair<Int, String> {
        val process = AppContext.exec(*command)
        val output = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        return process.exitValue() to output
    }

    @Test
    fun helperProgramsOnTheShellPathDoTheirJobs() {
        startApp()
        val dir = File(AppContext.getCacheDir(), "helpers").apply { deleteRecursively(); mkdirs() }

        assertEquals(3 to "${dir.canonicalPath}\n", exec("consolerun", dir.path, "sh", "-c", "pwd; exit 3"))

        val script = File(dir, "s.sh").apply { writeText("#!/system/bin/sh\n\necho Hello, World!\n") }
        assertEquals(0 to "Hello, World!\n", exec("runscript", script.path))

        val source = File(dir, "src/a/b").apply { mkdirs() }
        File(source, "Util.java").writeText("package a.b;\nclass Util { static int v() { return 42; } }\n")
        val main = File(source, "Hi.java").apply {
            writeText("package a.b;\npublic class Hi { public static void main(String[] a) { System.out.println(\"hi \" + Util.v()); } }\n")
        }
        assertEquals(0 to "hi 42\n", exec("javabuilder", "-r", main.path))
        File(source, "Bad.java").writeText("class Bad { int x = \"s\"; }\n")
        assertTrue(exec("javabuilder", File(source, "Bad.java").path).first != 0)

        val repo = File(dir, "repo").apply { mkdirs() }
        exec("git", "-C", repo.path, "init", "-q")
        exec("git", "-C", repo.path, "-c", "user.name=t", "-c", "user.email=t@t", "commit", "-q", "--allow-empty", "-m", "x")
        val destination = File(dir, "dest").apply { mkdirs() }
        assertEquals(0, exec("gitclone", repo.path, destination.path).first)
        assertTrue(File(destination, "repo/.git").isDirectory)
    }
}
