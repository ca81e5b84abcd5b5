/*
 * Robolectric tests of the window layer. Before each test, start() builds the launcher activity
 * and keeps its AppContext; the test then opens windows or dialogs against it and drives them
 * through views, popup menus and alert dialog buttons. Each step that changes what is shown is
 * followed by idle(), so queued main-looper work runs before state is read. The tests check which
 * window a slot shows and which root view is attached, how an action bar splits actions between
 * its row and an overflow menu, and when dialog buttons close their dialog.
 */
package com.evretor.app.ui

import com.evretor.filemanager.findAll
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.evretor.app.R
import com.evretor.app.core.AppActivity
import com.evretor.app.core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WindowsTest {
    /**
     * Set anew before each test by start(); every window and dialog in a test is initialised or
     * built against it.
     */
    private lateinit var ac: AppContext

    @Before
    fun start() {
        ac = Robolectric.buildActivity(AppActivity::class.java).setup().get().appContext
        idle()
    }

    /**
     * Runs the main looper five times, each advancing the clock by 20 ms, so that work posted with
     * short delays runs before the assertions, as well as immediate work.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /**
     * Finds the single Tab under the window's slot whose window is this one; single throws if
     * there are none or several, so each call also checks that a window has exactly one tab.
     */
    private fun tabOf(window: Window): Tab = window.slot!!.findAll(Tab::class.java).single { it.window === window }

    @Test
    fun tabsSwitchWindowsAndClosingOneLeavesTheOtherCurrent() {
        // Both windows are opened into the same AppContext; the test then expects them in one
        // slot, with B, the one opened last, current.
        val a = Window().apply { init(ac); title = "A"; open() }
        val b = Window().apply { init(ac); title = "B"; open() }
        idle()
        val slot = a.slot!!
        assertSame(slot, b.slot)
        assertSame(b, slot.currentWindow)

        // Tapping A's tab makes A current: A's root view gets a parent and B's is detached, so
        // only the current window's view is in the tree.
        tabOf(a).performClick()
        idle()
        assertSame(a, slot.currentWindow)
        assertNotNull(a.rootView.parent)
        assertNull(b.rootView.parent)
        // A title set after opening reaches the tab.
        a.title = "A2"
        assertEquals("A2", tabOf(a).title)

        // Closing the current window A makes B current and removes A's tab, so the slot's tabs map
        // back to B alone.
        a.close()
        idle()
        assertSame(b, slot.currentWindow)
        assertFalse(a.isOpen)
        assertEquals(listOf(b), slot.findAll(Tab::class.java).map { it.window })
    }

    /**
     * Eight annotated actions, so that the bar must overflow some of them; each one records its
     * own name in ran when it runs.
     */
    class ManyActionsWindow : Window() {
        val ran = ArrayList<String>()
        @UIAction(icon = R.drawable.ic_add_24dp) fun A1() { ran.add("A1") }
        @UIAction(icon = R.drawable.ic_add_24dp) fun A2() { ran.add("A2") }
        @UIAction(icon = R.drawable.ic_add_24dp) fun A3() { ran.add("A3") }
        @UIAction(icon = R.drawable.ic_add_24dp) fun A4() { ran.add("A4") }
        @UIAction(icon = R.drawable.ic_add_24dp) fun A5() { ran.add("A5") }
        @UIAction(icon = R.drawable.ic_add_24dp) fun A6() { ran.add("A6") }
        @UIAction(icon = R.drawable.ic_add_24dp) fun A7() { ran.add("A7") }
        @UIAction(icon = R.drawable.ic_add_24dp) fun A8() { ran.add("A8") }
    }

    @Test
    fun actionBarShowsActionsOverflowsTheRestAndATapRunsTheAction() {
        val window = ManyActionsWindow().apply { init(ac); open() }
        idle()
        val bar = window.slot!!.actionBar!!
        assertSame(window.actionBar, bar)
        val row = bar.findViewById<LinearLayout>(R.id.actionbar_content)!!
        // Each child of the row is tagged with its Action; the last child is expected to be the
        // overflow entry.
        val shown = (0 until row.childCount).map { row.getChildAt(it).tag as Action }
        val overflow = shown.last()
        assertEquals("Overflow", overflow.label)
        val inRow = shown.filter { it.label!!.startsWith("A") }
        // The test does not fix how many actions fit; it only requires that some, but not all
        // eight, are in the row.
        assertTrue(inRow.isNotEmpty() && inRow.size < 8)

        row.getChildAt(shown.indexOf(inRow[0])).performClick()
        assertEquals(listOf(inRow[0].label), window.ran)

        row.getChildAt(shown.indexOf(overflow)).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        val labels = (0 until menu.size()).map { menu.getItem(it).title.toString() }
        val hidden = (1..8).map { "A$it" }.filter { label -> inRow.none { it.label == label } }
        assertTrue(labels.containsAll(hidden))
        val item = menu.getItem(labels.indexOf(hidden[0]))
        // Calls the item's invoke method by reflection to run it as if it were chosen from the
        // menu; ran then holds the row action and then this hidden one, in that order.
        item.javaClass.getMethod("invoke").invoke(item)
        idle()
        assertEquals(listOf(inRow[0].label, hidden[0]), window.ran)
    }

    @Test
    fun confirmationYesRunsTheListenerAndNoOnlyCloses() {
        var confirmed = 0
        val yes = ConfirmationDialog(ac)
        yes.setMessage("Sure?")
        yes.setOnConfirmedListener { confirmed++ }
        yes.open()
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Yes", shown.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        // Clicking Yes runs the listener once and dismisses the dialog.
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(1, confirmed)
        assertFalse(shown.isShowing)

        val no = ConfirmationDialog(ac)
        // This time the listener is set through the property rather than the setter. Clicking No
        // must neither run it nor leave the dialog showing, so confirmed stays at 1.
        no.onConfirmedListener = { confirmed++ }
        no.open()
        val second = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("No", second.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(1, confirmed)
        assertFalse(second.isShowing)
    }

    @Test
    fun dialogButtonsKeepTheDialogOpenUnlessTheListenerCloses() {
        val dialog = Dialog(ac)
        var clicks = 0
        dialog.setPositiveButtonText("Go")
        // The listener closes the dialog only on its second click, so after the first click the
        // dialog must still be showing.
        dialog.setOnPositiveButtonClickListener { if (++clicks == 2) dialog.close() }
        dialog.open()
        val button = dialog.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Go", button.text.toString())
        button.performClick()
        idle()
        assertTrue(dialog.alertDialog.isShowing)
        button.performClick()
        idle()
        assertFalse(dialog.alertDialog.isShowing)
    }
}
