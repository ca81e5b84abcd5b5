/*
 * Checks the Git clone action end to end against a real local repository with one commit, made
 * with the git command line. An empty URL is refused with a toast. After that, the destination is
 * set and the repository's path is entered as the URL. The test then waits for the cloned README
 * and for git's "Cloning into" line in the terminal.
 */
package com.evretor.git

import com.evretor.terminal.waitUntil
import com.evretor.terminal.startApp
import android.widget.EditText
import com.evretor.app.R
import com.evretor.filemanager.answerDialog
import com.evretor.filemanager.latestDialog
import com.evretor.terminal.TerminalWindow
import com.evretor.terminal.lines
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GitTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The name and email are passed with -c, so the commit works without any user git config. The
     * output is read to the end before waitFor, so git cannot stall on a full pipe. Any non-zero
     * exit fails the test.
     */
    private fun git(dir: File, vararg args: String) {
        val process = ProcessBuilder(listOf("git", "-c", "user.name=t", "-c", "user.email=t@t") + args)
            .directory(dir).redirectErrorStream(true).start()
        process.inputStream.readBytes()
        assertEquals(0, process.waitFor())
    }

    @Test
    fun cloneRunsGitcloneInATerminalAndAnEmptyUrlIsRefused() {
        val repo = tmp.newFolder("repo")
        File(repo, "README").writeText("hello")
        git(repo, "init", "-q")
        git(repo, "add", "README")
        git(repo, "commit", "-q", "-m", "first")
        val dest = tmp.newFolder("dest")
        val app = startApp()

        Git(app).CloneGitRepository()
        answerDialog("")
        assertEquals("Enter an url", ShadowToast.getTextOfLatestToast())
        // The destination field is set by its id, because answerDialog only fills the dialog's
        // first text field, which takes the URL.
        latestDialog().findViewById<EditText>(R.id.repo_dest)!!.setText(dest.path)
        answerDialog(repo.path)

        val view = app.windowManager.findWindowByType(TerminalWindow::class.java)!!.terminalView!!
        // The clone is made in a folder named after the source folder, "repo", inside the
        // destination.
        waitUntil { File(dest, "repo/README").isFile && view.lines().any { it.startsWith("Cloning into 'repo'") } }
        assertEquals("hello", File(dest, "repo/README").readText())
    }
}
