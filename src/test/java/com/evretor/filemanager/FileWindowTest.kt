/*
 * Drives FileWindow through its actions the way a user would. It covers browsing and navigation,
 * the hidden-files setting, making files and folders, and long-press selection with rename and
 * delete. It also covers copy and cut with their conflict dialogs, sending, search, sort order and
 * the tree view's indentation. Each test builds the same small folder with home(), opens it
 * through showFileWindow, and checks results by waiting for the list's names and reading the disk.
 * The expected names show folders listed before files.
 */
package com.evretor.filemanager

import com.evretor.terminal.waitUntil
import com.evretor.terminal.startApp
import com.evretor.terminal.perform
import android.content.Intent
import android.net.Uri
import android.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evretor.app.R
import com.evretor.app.util.dipToPx
import com.evretor.settings.SettingsManager
import com.evretor.tree.ChildView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileWindowTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun showNoHiddenFiles() {
        // showHiddenFiles lives on FileManager rather than on a window. It is reset after each
        // test so that a change made here does not carry into the next one.
        FileManager.showHiddenFiles = false
    }

    /** A folder with sub/inner.txt, a.txt ("a") and .hidden. */
    private fun home(): File {
        // TemporaryFolder refuses to create a folder that already exists, so home() can be called
        // only once per test.
        val dir = tmp.newFolder("home")
        File(dir, "sub").mkdir()
        File(dir, "sub/inner.txt").writeText("inner")
        File(dir, "a.txt").writeText("a")
        File(dir, ".hidden").writeText("")
        return dir
    }

    @Test
    fun browsesWithIconsOpensGoesBackRefreshesAndGoesTo() {
        val dir = home()
        val window = showFileWindow(startApp(), dir, "sub", "a.txt")
        val list = window.list()
        val row = list.row("a.txt")
        // Icons arrive later than the rows, so the test waits until the row's ImageView has a
        // drawable.
        waitUntil { row.findViewById<ImageView>(R.id.file_icon)!!.drawable != null }

        val settings = window.appContext.getService(SettingsManager::class.java)
        // Changing the setting is enough to reload the list; no refresh is called.
        settings.setValue("File manager.setShowHiddenFiles", true)
        // .hidden sorts before a.txt among the files, and "sub" stays first as a folder.
        list.waitForNames("sub", ".hidden", "a.txt")
        settings.setValue("File manager.setShowHiddenFiles", false)
        list.waitForNames("sub", "a.txt")

        list.tap("sub")
        list.waitForNames("inner.txt")
        window.GoBack()
        list.waitForNames("sub", "a.txt")

        File(dir, "b.txt").writeText("b")
        window.refresh()
        // A file made outside the window appears after refresh.
        list.waitForNames("sub", "a.txt", "b.txt")

        window.GoTo()
        // A blank path and then a missing path are each refused with a toast. The dialog is
        // answered again until an existing folder is entered.
        answerDialog(" ")
        assertEquals("Enter a path", ShadowToast.getTextOfLatestToast())
        answerDialog(File(dir, "missing").path)
        assertEquals("Entered path doesn't exist", ShadowToast.getTextOfLatestToast())
        answerDialog(File(dir, "sub").path)
        list.waitForNames("inner.txt")
        // GoTo updates the window's current folder, not just the list.
        assertEquals(File(dir, "sub"), window.file)
    }

    @Test
    fun newFileAndNewFolderAreMadeInTheCurrentFolder() {
        val dir = home()
        val window = showFileWindow(startApp(), dir, "sub", "a.txt")
        window.NewFile()
        answerDialog("new.txt")
        window.NewFolder()
        answerDialog("folder")
        // The new folder joins "sub" ahead of the files, and the files stay in name order.
        window.list().waitForNames("folder", "sub", "a.txt", "new.txt")
        assertTrue(File(dir, "new.txt").isFile && File(dir, "folder").isDirectory)

        window.NewFile()
        answerDialog("a.txt")
        assertEquals("Name already taken", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun longPressSelectsEditShowsSizeAndRenamesDeleteAsksFirst() {
        val dir = home()
        val window = showFileWindow(startApp(), dir, "sub", "a.txt")
        val list = window.list()
        window.onNodeLongClick(list.row("a.txt"))
        // The action bar mode depends on what is selected: it changes when a folder is added to a
        // selected file.
        assertTrue(window.actionBar.hasMode(2))
        window.onNodeLongClick(list.row("sub"))
        assertTrue(window.actionBar.hasMode(4))
        window.Done()
        // Done clears the selection and sets the mode back to 1.
        assertTrue(list.selectedNodes.isEmpty() && window.actionBar.mode == 1)
        window.onNodeLongClick(list.row("a.txt"))
        window.SelectAll()
        assertEquals(setOf("sub", "a.txt"), list.selectedNodes.map { it.getName() }.toSet())
        window.Done()

        window.onNodeLongClick(list.row("a.txt"))
        window.Edit()
        val size = latestDialog().window!!.decorView.findAll(TextView::class.java).first { it.text.startsWith("Size") }
        // The size is filled in after the dialog opens. One byte is the length of the file's text
        // "a".
        waitUntil { size.text == "Size: 1 bytes" }
        // Answering the Edit dialog with a new name renames the file.
        answerDialog("b.txt")
        list.waitForNames("sub", "b.txt")

        window.onNodeLongClick(list.row("sub"))
        window.Delete()
        // Delete asks before acting. Confirming removes "sub" together with the file inside it.
        answerDialog(null)
        list.waitForNames("b.txt")
        assertFalse(File(dir, "sub").exists())
    }

    @Test
    fun copyAndCutPasteIntoAFolderAndAConflictAsks() {
        val dir = home()
        File(dir, "target").mkdir()
        val window = showFileWindow(startApp(), dir, "sub", "target", "a.txt")
        val list = window.list()
        // In the paste dialog, tap the target folder, wait for its listing, then confirm the paste
        // there.
        fun pasteInto(folder: String, vararg inside: String) {
            val dialogList = latestDialog().window!!.decorView.find<FileList>()!!
            dialogList.waitForNames("sub", "target", "a.txt")
            dialogList.tap(folder)
            dialogList.waitForNames(*inside)
            answerDialog(null)
        }
        window.onNodeLongClick(list.row("sub"))
        window.Copy()
        pasteInto("target")
        // A copied folder keeps its contents: inner.txt arrives under target/sub.
        waitUntil { File(dir, "target/sub/inner.txt").isFile }

        window.onNodeLongClick(list.row("a.txt"))
        window.Cut()
        pasteInto("target", "sub")
        // After the cut, a.txt is gone from the home listing.
        list.waitForNames("sub", "target")
        assertEquals("a", File(dir, "target/a.txt").readText())

        File(dir, "a.txt").writeText("again")
        window.refresh()
        list.waitForNames("sub", "target", "a.txt")
        window.onNodeLongClick(list.row("a.txt"))
        window.Copy()
        pasteInto("target", "sub", "a.txt")
        // Copying a.txt into a folder that already has one brings up a conflict dialog whose
        // neutral button reads Rename.
        waitUntil { latestDialog().isShowing && latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL)?.text == "Rename" }
        answerDialog(null, AlertDialog.BUTTON_NEUTRAL)
        // The renamed copy puts " (2)" before the extension, and the existing target/a.txt keeps
        // its text.
        waitUntil { File(dir, "target/a (2).txt").isFile }
        assertEquals("a", File(dir, "target/a.txt").readText())
    }

    @Test
    fun pastingIntoTheSelectionsOwnFolderWithOverwriteOrMergeKeepsTheData() {
        val dir = home()
        val window = showFileWindow(startApp(), dir, "sub", "a.txt")
        val list = window.list()
        // Pastes the named item back into its own folder. The paste dialog shows the same names as
        // the main list, and the conflict dialog must offer the given choice on its positive
        // button.
        fun pasteHere(name: String, copy: Boolean, choice: String, vararg names: String) {
            window.onNodeLongClick(list.row(name))
            if (copy) window.Copy() else window.Cut()
            latestDialog().window!!.decorView.find<FileList>()!!.waitForNames(*list.names().toTypedArray())
            answerDialog(null)
            waitUntil { latestDialog().isShowing && latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).text == choice }
            // The list shows this file only once the operation has finished and reloaded it.
            File(dir, "$name.done").writeText("")
            answerDialog(null)
            list.waitForNames(*names)
        }
        pasteHere("a.txt", true, "Overwrite", "sub", "a.txt", "a.txt.done")
        // Overwriting a file with itself leaves its content intact.
        assertEquals("a", File(dir, "a.txt").readText())
        pasteHere("sub", false, "Merge", "sub", "a.txt", "a.txt.done", "sub.done")
        // Merging a folder into itself leaves the files inside it intact.
        assertEquals("inner", File(dir, "sub/inner.txt").readText())
    }

    @Test
    fun sendOffersTheSelectedFilesAndRefusesAFolder() {
        val dir = home()
        File(dir, "b.txt").writeText("b")
        val window = showFileWindow(startApp(), dir, "sub", "a.txt", "b.txt")
        val list = window.list()
        window.onNodeLongClick(list.row("a.txt"))
        window.onNodeLongClick(list.row("b.txt"))
        // Both selected files are sent through a chooser wrapping an ACTION_SEND_MULTIPLE intent.
        perform(window, "Send")
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val manager = window.appContext.getService(FileManager::class.java)
        // The URIs come from FileManager.getUriForFile. They are compared as sets, so their order
        // does not matter.
        assertEquals(listOf("a.txt", "b.txt").map { manager.getUriForFile(File(dir, it)) }.toSet(),
            send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.toSet())

        window.onNodeLongClick(list.row("sub"))
        perform(window, "Send")
        // A selection that includes a folder is refused with a toast.
        assertEquals("Can't send a folder", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun searchListsMatchesAndOpenLocationGoesToTheirFolder() {
        val dir = home()
        val window = showFileWindow(startApp(), dir, "sub", "a.txt")
        val list = window.list()
        window.Search()
        val bar = window.rootView.find<SearchBar>()!!
        bar.patternView.setText("a.txt")
        bar.submit()
        // The first search is submitted and given time to run before a second one with a new
        // pattern. The final listing must show only the second search's result.
        Thread.sleep(300)
        bar.patternView.setText("inner")
        bar.submit()
        list.waitForNames("inner.txt")
        window.onNodeLongClick(list.row("inner.txt"))
        window.OpenLocation()
        list.waitForNames("inner.txt")
        assertEquals(File(dir, "sub"), window.file)
        // OpenLocation moves to the result's folder, and the list shows a parent row for going
        // back.
        assertNotNull(window.list().backNode)
    }

    @Test
    fun namesSortDescendingAndATreeIndentsEachLevel() {
        val dir = home()
        File(dir, "c.txt").writeText("c")
        val app = startApp()
        app.getService(SettingsManager::class.java).setValue("File manager.Sort order", "Descending")
        // In descending order the files appear as c.txt before a.txt, while the folder "sub" still
        // comes first.
        showFileWindow(app, dir, "sub", "c.txt", "a.txt")

        val tree = TreeFileWindow()
        tree.init(app)
        tree.open(dir)
        fun row(name: String) = tree.rootView.findAll(ChildView::class.java).first { it.node.getName() == name }
        row("sub").expand()
        // The root row "home" has nesting 0, and each expanded level adds one.
        assertEquals(listOf(0, 1, 2), listOf("home", "sub", "inner.txt").map { row(it).nesting })
        // At nesting 2, the indent view is 60dp wide, converted to pixels for the app's display.
        assertEquals(dipToPx(app.context, 60).toInt(),
            row("inner.txt").findViewById<View>(R.id.node_nesting)!!.layoutParams.width)
    }
}
