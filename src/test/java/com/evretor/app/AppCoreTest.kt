/*
 * Robolectric tests that start AppActivity and drive it through its slot menus, bar buttons,
 * intents, a loopback socket and static AppContext helpers, then check which windows are open and
 * which slots are shown. start builds and records a controller and idles the main looper; tearDown
 * destroys every activity still recorded, and stop ends one early and drops it. menu and press
 * reach actions the way a tap would, through popup items and bar views, and idle after each step
 * so posted UI work settles before the asserts.
 */
package com.evretor.app

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import com.android.internal.view.menu.MenuItemImpl
import com.evretor.app.core.AppActivity
import com.evretor.app.core.AppContext
import com.evretor.app.ui.Action
import com.evretor.app.ui.Tab
import com.evretor.app.ui.UIAction
import com.evretor.app.ui.createAction
import com.evretor.app.ui.WindowSlot
import com.evretor.editor.Editor
import com.evretor.editor.EditorWindow
import com.evretor.htmlviewer.HtmlViewer
import com.evretor.htmlviewer.HtmlWindow
import com.evretor.filemanager.FileManager
import com.evretor.filemanager.FileWindow
import com.evretor.filemanager.findAll
import com.evretor.terminal.TerminalWindow
import com.evretor.jsconsole.PyConsoleWindow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp")
class AppCoreTest {
    /**
     * Each started activity, so tearDown can end those a test leaves running.
     */
    private val controllers = ArrayList<ActivityController<AppActivity>>()

    /**
     * Runs main-looper tasks due within the next second, letting posted and delayed UI work
     * finish.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun start(): AppActivity {
        val controller = Robolectric.buildActivity(AppActivity::class.java).setup()
        controllers += controller
        idle()
        return controller.get()
    }

    private fun stop(activity: AppActivity) {
        val controller = controllers.first { it.get() === activity }
        controller.pause().stop().destroy()
        controllers.remove(controller)
    }

    @After
    fun tearDown() = controllers.forEach { it.pause().stop().destroy() }

    private fun slot(activity: AppActivity, id: Int) = activity.findViewById<WindowSlot>(id)!!

    /**
     * Items of the most recently shown popup, read through Robolectric's shadow.
     */
    private fun popupItems() = ShadowPopupMenu.getLatestPopupMenu().menu.let { m -> (0 until m.size()).map { m.getItem(it) } }

    /** Taps the Menu button, then each item of the path in the popups it opens. */
    private fun menu(activity: AppActivity, vararg path: String): List<String> {
        slot(activity, R.id.left_slot).actionBar!!.menuButton.performClick()
        // Each invoked item opens the next popup, so the returned titles are those of the last
        // popup; with no path they are the top-level entries.
        for (label in path) (popupItems().first { it.title == label } as MenuItemImpl).invoke()
        idle()
        return popupItems().map { it.title.toString() }
    }

    private fun press(slot: WindowSlot, label: String) {
        val bar = slot.actionBar!!
        bar.findActionView(bar.findAction(label)!!).performClick()
        idle()
    }

    /**
     * The same HTML body is written whatever the file name, also for the .txt file.
     */
    private fun file(activity: AppActivity, name: String) =
        File(activity.filesDir, name).apply { writeText("<p>hello</p>\n") }

    @Test
    fun startShowsSlotsWithBarsAndMenuListsServiceActions() {
        val activity = start()
        for (id in listOf(R.id.left_slot, R.id.main_slot, R.id.bottom_slot))
            assertTrue(slot(activity, id).actionBar!!.isShown)
        assertTrue(slot(activity, R.id.left_slot).actionBar!!.menuButton.isShown)
        assertTrue(menu(activity).contains("Show"))
        // Opened a second time: each service action is listed once.
        val shown = menu(activity, "Show")
        assertTrue(shown.containsAll(listOf("Terminal", "Python")))
        assertEquals(shown.distinct(), shown)
        // Nothing opens by itself at the first start.
        assertTrue(activity.appContext.windowManager.getWindows().isEmpty())
    }

    @Test
    fun hideHidesASlotAndFullScreenShowsOneSlotAloneThenRestores() {
        val activity = start()
        val (left, main, bottom) = listOf(R.id.left_slot, R.id.main_slot, R.id.bottom_slot).map { slot(activity, it) }
        // Full Screen toggles: the first press leaves only this slot shown, the second shows all
        // three again.
        press(main, "Full Screen")
        assertTrue(main.isShown)
        assertFalse(left.isShown || bottom.isShown)
        press(main, "Full Screen")
        assertTrue(left.isShown && main.isShown && bottom.isShown)
        press(bottom, "Hide")
        assertFalse(bottom.isShown)
        assertTrue(left.isShown && main.isShown)
    }

    @Test
    fun aWindowOpenedIntoASlotFullScreenHidShowsAndFullScreenStillToggles() {
        val activity = start()
        val (left, main, bottom) = listOf(R.id.left_slot, R.id.main_slot, R.id.bottom_slot).map { slot(activity, it) }
        // The file manager is opened from the bottom slot's Menu while that slot is full screen,
        // and it still appears shown in the left slot.
        press(bottom, "Full Screen")
        bottom.actionBar!!.menuButton.performClick()
        for (label in listOf("Show", "File manager")) (popupItems().first { it.title == label } as MenuItemImpl).invoke()
        idle()
        assertTrue(left.currentWindow is FileWindow && left.isShown)
        // The file manager's bar holds Full Screen in its overflow.
        val fullScreen = left.actionBar!!.findAction("Full Screen")!!
        // The action is performed directly, since it sits in the overflow rather than as a visible
        // button.
        fullScreen.perform(left.actionBar!!)
        assertFalse(main.isShown || bottom.isShown)
        fullScreen.perform(left.actionBar!!)
        assertTrue(left.isShown && main.isShown && bottom.isShown)
    }

    @Test
    fun closeInAWindowsOverflowAsksAndYesRemovesItsTab() {
        val activity = start()
        menu(activity, "Show", "Terminal")
        val bottom = slot(activity, R.id.bottom_slot)
        val terminal = bottom.currentWindow as TerminalWindow
        fun tapClose() {
            val row = bottom.actionBar!!.findViewById<ViewGroup>(R.id.actionbar_content)!!
            (0 until row.childCount).map { row.getChildAt(it) }.first { (it.tag as Action).label == "Overflow" }.performClick()
            (popupItems().first { it.title == "Close" } as MenuItemImpl).invoke()
            idle()
        }
        tapClose()
        // Answering no keeps the window open with its tab; answering yes below closes it and
        // removes the tab.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(terminal.isOpen && bottom.windows.contains(terminal))
        tapClose()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(terminal.isOpen)
        assertTrue(bottom.findAll(Tab::class.java).none { it.window === terminal })
    }

    @Test
    fun windowsOpenAtPauseComeBackAtNextStart() {
        val first = start()
        menu(first, "Show", "Python")
        menu(first, "Show", "File manager")
        assertEquals(1, first.appContext.windowManager.findWindows(PyConsoleWindow::class.java).size)
        // The first activity goes through pause, stop and destroy before the second one starts.
        stop(first)

        val second = start()
        val bottom = slot(second, R.id.bottom_slot)
        // Only the Python window is restored into the bottom slot, and it is the one shown.
        assertEquals(listOf("Python"), bottom.windows.map { it.title })
        assertTrue(bottom.currentWindow is PyConsoleWindow)
        // The file manager's window asks for its service as it is restored.
        assertTrue(second.appContext.windowManager.getWindows().any { it is FileWindow && it.isInitialized })
    }

    @Test
    fun viewIntentReachesTheReceiverWhoseFilterMatches() {
        val activity = start()
        val appContext = activity.appContext
        // Both are off in this build; registered in ServiceManager's order.
        appContext.getIntentDispatcher().register(HtmlViewer(appContext))
        appContext.getIntentDispatcher().register(Editor(appContext))
        val controller = controllers.single()
        val page = file(activity, "page.html")
        // The intent reaches the running activity as a new intent.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(page)))
        idle()
        val wm = appContext.windowManager
        // The .html view goes to HtmlViewer, registered first, and no editor opens.
        assertEquals(1, wm.findWindows(HtmlWindow::class.java).size)
        assertTrue(wm.findWindows(EditorWindow::class.java).isEmpty())

        // EDIT is not in HtmlViewer's actions, a .txt does not match its pattern: both go on to Editor.
        controller.newIntent(Intent(Intent.ACTION_EDIT, Uri.fromFile(page)))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(file(activity, "notes.txt"))))
        idle()
        assertEquals(1, wm.findWindows(HtmlWindow::class.java).size)
        // Both later intents open editor windows, making two, while the HTML window count stays at
        // one.
        assertEquals(2, wm.findWindows(EditorWindow::class.java).size)
    }

    private fun request(command: String): String {
        // The server's port is read from the shell environment under the variable named by
        // PORT_VARIABLE.
        val port = AppContext.getShellEnvironment()[AppContext.PORT_VARIABLE]!!.toInt()
        Socket(InetAddress.getLoopbackAddress(), port).use {
            it.soTimeout = 10000
            it.getOutputStream().write(command.toByteArray())
            // Closing the output marks the end of the command; readBytes then waits until the
            // server closes the connection, bounded by the 10 s timeout.
            it.shutdownOutput()
            return it.getInputStream().readBytes().decodeToString()
        }
    }

    @Test
    fun commandServerOpensFilesAndAnswersContentUris() {
        val activity = start()
        val appContext = activity.appContext
        appContext.getIntentDispatcher().register(HtmlViewer(appContext))
        val page = file(activity, "page.html")
        // An unknown command ends its own connection, and the server goes on serving.
        request("copy ${page.path}")
        // contenturi answers with the FileManager's content URI for the path.
        assertEquals(appContext.getService(FileManager::class.java).getUriForFile(page).toString(), request("contenturi ${page.path}"))
        // open answers with nothing; after idle exactly one HTML window shows the file's URI.
        assertEquals("", request("open ${page.path}"))
        idle()
        val window = appContext.windowManager.findWindows(HtmlWindow::class.java).single()
        assertEquals(Uri.fromFile(page), window.uri)
    }

    @Test
    fun execMergesStderrAndFindsTheAppsOwnProgramsFirst() {
        val activity = start()
        // The script prints where consolerun resolves, writes "oops" to stderr and sources the
        // environment file under QAMAR_HOME, so all three lines must appear in the merged output.
        val output = AppContext.exec("sh", "-c", "command -v consolerun; echo oops >&2; . \"\$QAMAR_HOME/etc/environment\" && echo sourced")
            .inputStream.readBytes().decodeToString()
        // dropLast(1) removes the empty string after the final newline.
        assertEquals(listOf(File(AppContext.getDataDir(), "bin/consolerun").path, "oops", "sourced"), output.lines().dropLast(1))
        assertTrue(File(activity.filesDir, "bin/consolerun").canExecute())
    }

    @Test
    fun runOnUiThreadPostsEvenOnTheUiThread() {
        start()
        var ran = false
        // Called on the UI thread itself, the block still runs only after idle, so it is posted
        // rather than run inline.
        AppContext.runOnUiThread { ran = true }
        assertFalse(ran)
        idle()
        assertTrue(ran)
    }

    /**
     * Up is pressable, Down is not, and Left is pressable but disabled; each counts its calls.
     */
    class Keys {
        var presses = 0

        @UIAction(pressable = true)
        fun Up() { presses++ }

        @UIAction
        fun Down() { presses++ }

        @UIAction(pressable = true, disabled = true)
        fun Left() { presses++ }
    }

    @Test
    fun onlyPressableActionsRepeatWhileHeld() {
        val activity = start()
        // held is whether any press is expected while the touch is held: only for Up, pressable
        // and enabled.
        for ((name, held) in listOf("Up" to true, "Down" to false, "Left" to false)) {
            val keys = Keys()
            val action = createAction(Keys::class.java.getMethod(name), keys)!!
            val view = action.createView(activity).also { activity.getRootLayout().addView(it) }
            action.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            // A real 1.5 s sleep between down and up gives a pressable action time to repeat.
            Thread.sleep(1500)
            action.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
            // Runs only tasks already due, without advancing the clock a second as the idle helper
            // does.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(name, held, keys.presses > 0)
        }
    }
}
