/*
 * Exercises the file manager's parts directly. It covers browsing zip, tar and gzip archives
 * through FileNode and PathNode children, and how tapping a file is handed on. It also covers
 * FileDialog in save and folder modes, the file and folder observers, and IconLoader. Each test
 * builds its files in a JUnit temporary folder and drives the code through the list taps and
 * dialog answers in FilesTesting. It polls with waitUntil wherever results arrive later.
 */
package com.evretor.filemanager

import com.evretor.terminal.startApp
import com.evretor.terminal.waitUntil
import com.evretor.tree.Node
import android.content.Intent
import android.graphics.Bitmap
import com.evretor.app.core.IntentReceiver
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class FileManagerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Throws NoSuchElementException when no child has the name, which fails the test at that step.
     */
    private fun PathNode.child(name: String) = getChildren().first { it.getName() == name }

    @Test
    fun tappingAZipListsItsEntriesAndTheirContent() {
        val dir = tmp.newFolder("home")
        // The archive has no entry of its own for "dir"; the list must still derive a "dir" folder
        // from the path "dir/x.txt".
        ZipOutputStream(FileOutputStream(File(dir, "p.zip"))).use {
            for ((name, text) in listOf("dir/x.txt" to "x", "y.txt" to "why")) {
                it.putNextEntry(ZipEntry(name))
                it.write(text.toByteArray())
            }
        }
        val window = showFileWindow(startApp(), dir, "p.zip")
        val list = window.list()
        // Tapping the archive opens it like a folder, as the following wait shows.
        list.tap("p.zip")
        list.waitForNames("dir", "y.txt")
        list.tap("dir")
        list.waitForNames("x.txt")
        // The row's tag is its node. The entry's file must be readable and hold exactly the
        // entry's bytes.
        val entry = list.row("x.txt").tag as PathNode
        assertEquals("x", entry.file.readText())
        // Size is the entry's uncompressed length: "why" is 3 bytes. It is read here through a new
        // FileNode, with no window involved.
        assertEquals(3L, FileNode(File(dir, "p.zip")).child("y.txt").size)

        // Going back from "dir" returns to the archive's root listing.
        window.GoBack()
        list.waitForNames("dir", "y.txt")
        File(dir, "p.zip").delete()
        window.refresh()
        idle()
        // After the archive is deleted, the refresh reports the error as a toast. The text has the
        // form of the JVM's message for opening a missing file.
        assertEquals("${File(dir, "p.zip")} (No such file or directory)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tarAndGzipEntriesAreListedAndRead() {
        val tar = tmp.newFile("p.tar")
        TarArchiveOutputStream(FileOutputStream(tar)).use {
            // The "./" prefixes and the directory entry with empty content check that such names
            // are cleaned up when listed.
            for ((name, text) in listOf("./d/" to "", "./d/t.txt" to "tee")) {
                val entry = TarArchiveEntry(name)
                // The tar stream needs each entry's size before its data is written, and rejects
                // writing more bytes than that size.
                entry.size = text.length.toLong()
                it.putArchiveEntry(entry)
                it.write(text.toByteArray())
                it.closeArchiveEntry()
            }
        }
        val tgz = tmp.newFile("p.tgz")
        // The .tgz file is simply the tar gzipped, so it has one inner item, named after it with
        // .tar in place of .tgz.
        GZIPOutputStream(FileOutputStream(tgz)).use { out -> tar.inputStream().use { it.copyTo(out) } }

        val inner = FileNode(tgz).child("p.tar")
        // The inner item's size is that of the decompressed tar, not of the .tgz.
        assertEquals(tar.length(), inner.size)
        val text = inner.child("d").child("t.txt")
        assertEquals("tee", text.getInputStream().bufferedReader().readText())
        // Child paths are the archive's path plus the entry name without the "./" prefix.
        assertEquals(listOf(tar.path + "/d/t.txt"), FileNode(tar).child("d").getChildren().map { it.path })
    }

    @Test
    fun tappingATextFileHandsItOnAsAViewIntent() {
        val dir = tmp.newFolder("home")
        File(dir, "a.txt").writeText("a")
        val app = startApp()
        val list = showFileWindow(app, dir, "a.txt").list()

        list.tap("a.txt")
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // With no receiver registered, the tap starts an ACTION_VIEW activity. Its URI is the file
        // provider's root path followed by the file's canonical path.
        assertEquals("content://com.evretor.app.fileprovider/root" + File(dir, "a.txt").canonicalPath, started.data.toString())

        val received = ArrayList<Intent>()
        app.getIntentDispatcher().register(object : IntentReceiver {
            // ArrayList.add always returns true, so this receiver claims every intent it is given.
            override fun receive(intent: Intent): Boolean = received.add(intent)
        })
        list.tap("a.txt")
        assertEquals(File(dir, "a.txt").path, received.single().data!!.path)
        // Once a receiver takes the intent, the second tap starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun fileDialogSavesANewFileAndSelectsAFolder() {
        val dir = tmp.newFolder("home")
        File(dir, "sub").mkdir()
        File(dir, "taken.sh").writeText("")
        val app = startApp()
        var picked: File? = null
        var accept = false

        val save = FileDialog(app, dir)
        save.setMode(FileDialog.SAVE_MODE)
        // The listener's return value decides whether the choice is accepted; accept starts false.
        save.setOnFileSelectedListener { file -> picked = file; accept }
        save.open()
        latestDialog().window!!.decorView.find<FileList>()!!.waitForNames("sub", "taken.sh")
        answerDialog("taken.sh")
        // A name that already exists is refused with a toast.
        assertEquals("Name already taken", ShadowToast.getTextOfLatestToast())
        answerDialog("new.sh")
        // While the listener returns false, no file is created.
        assertFalse(File(dir, "new.sh").exists())
        accept = true
        answerDialog("new.sh")
        assertEquals(File(dir, "new.sh"), picked)
        assertEquals(true, picked!!.isFile)

        val select = FileDialog(app, dir)
        select.setMode(FileDialog.SELECT_DIR_MODE)
        select.setOnFileSelectedListener { file -> picked = file; true }
        select.open()
        val list = latestDialog().window!!.decorView.find<FileList>()!!
        list.waitForNames("sub", "new.sh", "taken.sh")
        list.tap("sub")
        // "sub" is empty, so the list waits for no names. The positive answer then selects the
        // folder being shown.
        list.waitForNames()
        answerDialog(null)
        assertEquals(File(dir, "sub"), picked)
    }

    @Test
    fun watchersSeeSubfoldersAndAStoppedOneHearsNothing() {
        val dir = tmp.newFolder("w")
        File(dir, "sub").mkdir()
        File(dir, "a.txt").writeText("a")
        val seen = CopyOnWriteArrayList<String>()
        val tree = object : DirObserver(dir) { override fun onCreate(file: File) { seen += "tree " + file.name } }
        // The tree watcher must hear b.txt created inside "sub", not just files in the watched
        // folder itself.
        tree.watchTree()
        val stopped = object : FileObserver(dir) { override fun onCreate(file: File) { seen += "stopped" } }
        val kept = object : FileObserver(dir) { override fun onCreate(file: File) { seen += "kept " + file.name } }
        stopped.startWatching()
        kept.startWatching()
        // This observer is stopped before any file is made, so it must record nothing.
        stopped.stopWatching()
        File(dir, "sub/b.txt").writeText("b")
        File(dir, "c.txt").writeText("c")
        // The callbacks may run on other threads, which is why seen is a CopyOnWriteArrayList.
        // Once both expected events are in, the missing "stopped" entry is checked.
        waitUntil { "tree b.txt" in seen && "kept c.txt" in seen }
        assertFalse("stopped" in seen)
    }

    @Test
    fun iconsLoadOncePerRequestAndCloseTheirFile() {
        val png = File(tmp.root, "i.png")
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(2, 2, 1), "png", png)
        val text = FileNode(tmp.newFile("a.txt"))
        val loader = IconLoader(startApp())
        val seen = CopyOnWriteArrayList<Node>()
        val listener = object : IconLoader.OnIconLoadedListener {
            override fun onIconLoaded(node: Node, icon: Bitmap) { seen += node }
        }
        loader.addListener(listener)
        loader.addNode(FileNode(png))
        waitUntil { seen.isNotEmpty() }
        // The second node is added only after the first icon has arrived, so the order in seen is
        // fixed.
        loader.addNode(text)
        waitUntil { text in seen }
        loader.onDestroy()
        // Each node is reported exactly once, including the plain text file.
        assertEquals(listOf(FileNode(png), text), seen)
        // /proc/self/fd lists the process's open descriptors. After onDestroy, none of them may
        // still point at the PNG.
        assertFalse(File("/proc/self/fd").listFiles()!!.any { it.canonicalPath == png.canonicalPath })
    }
}
