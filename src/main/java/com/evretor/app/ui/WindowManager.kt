/*
 * Tracks the activity's window slots (a required main slot plus optional left and bottom slots),
 * places windows into them and saves the windows to disk so they can be rebuilt later.
 * Construction registers the manager with the app context and its lifecycle callbacks, but
 * initSlots must be called afterwards, because most methods dereference mainSlot with !!. Adding,
 * removing and replacing windows registers or unregisters IntentReceiver windows with the intent
 * dispatcher and notifies the added and removed listeners. saveState writes each restorable window
 * to a numbered file and stores each slot's current index in preferences; loadState reads both
 * back. showSlot and resetViewVisibility switch between one slot shown alone and the full layout.
 */
package com.evretor.app.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import com.evretor.app.R
import com.evretor.app.core.AppActivity
import com.evretor.app.core.AppContext
import com.evretor.app.core.IntentReceiver
import com.evretor.app.util.Preferences
import com.evretor.app.util.Savable
import com.evretor.filemanager.FileManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.concurrent.CopyOnWriteArrayList

class WindowManager(private val appContext: AppContext) : AppActivity.OnDestroyListener,
        AppActivity.OnFirstRunListener, AppActivity.OnPauseListener {

    /**
     * Read through appContext on every access, not cached.
     */
    private val context: Context get() = appContext.getContext()

    /**
     * Holds the main window's class name and each slot's current position.
     */
    private val prefs = Preferences(context, TAG)

    /**
     * Keyed by the SLOT_* IDs; filled by initSlots and emptied by rebuildSlots.
     */
    private val slots = HashMap<String, WindowSlot>()

    private var mainSlot: WindowSlot? = null
    private var leftSlot: WindowSlot? = null
    private var bottomSlot: WindowSlot? = null

    /**
     * A copy-on-write list, so callers of getActions and showMenu can iterate it while the
     * UI-thread task below appends to it.
     */
    private val actions = CopyOnWriteArrayList<Action>()

    val hasMainSlot: Boolean get() = mainSlot != null

    init {
        appContext.setWindowManager(this)
        appContext.addOnFirstRunListener(this)
        appContext.addOnPauseListener(this)
        appContext.addOnDestroyListener(this)
        // The actions may not be present yet when the constructor returns, since this task runs on
        // the UI thread.
        AppContext.runOnUiThread { actions.addAll(findActions(appContext.getActivity())) }
    }

    interface OnWindowAddedListener {
        fun onWindowAdded(window: Window)
    }

    interface OnWindowRemovedListener {
        fun onWindowRemoved(window: Window)
    }

    fun getActions(): CopyOnWriteArrayList<Action> = actions

    /**
     * Builds a new list on each call, in the HashMap's unspecified slot order.
     */
    fun getWindows(): List<Window> {
        val set = ArrayList<Window>()
        slots.values.forEach { set.addAll(it.windows) }
        return set
    }

    // True if exactly one slot is open.
    val hasSingleOpenSlot: Boolean
        get() = slots.values.count { it.isOpen() } == 1

    /**
     * Null both when no slot is open and when several are.
     */
    val openSlot: WindowSlot?
        get() {
            if (!hasSingleOpenSlot) return null
            return slots.values.find { it.isOpen() }
        }

    /**
     * Only the main slot is required; findViewById returning null for it throws. With main and
     * bottom slots, main gets Hide, FullScreen and Menu, and bottom gets Hide and FullScreen. With
     * only main, main gets just Menu.
     */
    fun initSlots() {
        val activity = appContext.getActivity()
        var slot = activity.findViewById<WindowSlot>(
                R.id.main_slot)!!.also { mainSlot = it }
        slot.setAppContext(appContext)
        slots[SLOT_MAIN] = slot

        bottomSlot = activity.findViewById<WindowSlot>(R.id.bottom_slot)
        if (bottomSlot != null) {
            slot = bottomSlot!!
            slot.setAppContext(appContext)
            slot.addAction(hideAction)
            slots[SLOT_BOTTOM] = slot
        }

        leftSlot = activity.findViewById<WindowSlot>(R.id.left_slot)
        if (leftSlot != null) {
            slot = leftSlot!!
            slot.setAppContext(appContext)
            slot.addAction(hideAction)
            slots[SLOT_LEFT] = slot
        }

        // Add a "Hide" button if there is more than one slot.
        if (slots.size > 1) mainSlot!!.addAction(hideAction)
        if (slots.size > 1) slots.values.forEach { it.addAction(fullScreenAction) }

        (leftSlot ?: mainSlot)!!.addAction(menuAction)
    }

    /**
     * Runs initSlots again, so the slot views are looked up afresh from the activity. Each slot's
     * position is saved before clear() so that it can be reapplied once the windows are back.
     */
    fun rebuildSlots() {
        // Collect all windows across all slots and recreate slots.
        val windows = ArrayList<Window>()
        var slot = mainSlot!!
        windows.addAll(slot.windows)
        saveSlotPosition(slot, slot.currentWindowPos)

        slot.clear()

        if (leftSlot != null) {
            slot = leftSlot!!
            windows.addAll(slot.windows)
            saveSlotPosition(slot, slot.currentWindowPos)

            slot.clear()
        }

        if (bottomSlot != null) {
            slot = bottomSlot!!
            windows.addAll(slot.windows)
            saveSlotPosition(slot, slot.currentWindowPos)

            slot.clear()
        }
        slots.clear()

        initSlots()

        for (w in windows) {
            // A window whose original slot is gone falls back to bottom, then left, then main.
            slot = findSlot(w.originalSlot, true)!!
            slot.addRestoredWindow(w)
        }

        slots.values.forEach { restoreSlotPosition(it) }
    }

    /**
     * An exact ID match wins. For example, asking for SLOT_LEFT when only main and bottom exist
     * returns the bottom slot with fallback, or null without it.
     */
    fun findSlot(slotId: String, fallback: Boolean): WindowSlot? {
        if (slots.containsKey(slotId)) return slots[slotId]!!
        if (!fallback) return null

        return bottomSlot ?: leftSlot ?: mainSlot
    }

    fun getSlots(): Collection<WindowSlot> = slots.values

    // Returns the ID under which the passed slot is registered.
    fun getSlotId(slot: WindowSlot): String {
        slots.forEach { if (slot == it.value) return it.key }
        // Also thrown for a slot dropped by rebuildSlots' slots.clear().
        throw IllegalArgumentException("Passed slot is not valid")
    }

    fun hasSlot(slotId: String): Boolean = slots[slotId] != null

    fun addWindow(window: Window) = addWindowAt(window, -1)

    /**
     * originalSlot records the slot actually used, which can differ from preferredSlot after
     * fallback; rebuildSlots and loadState place the window by it.
     */
    fun addWindowAt(window: Window, i: Int) {
        if (window is IntentReceiver) appContext.getIntentDispatcher().register(window)
        findSlot(window.preferredSlot, true)!!.apply {
            addWindow(i, window)
            window.originalSlot = slotId
        }

        windowAddedListeners.forEach { it.onWindowAdded(window) }
    }

    /**
     * Does not put the window in a slot, because loadState has already done that with
     * addRestoredWindow. Non-restorable windows get neither dispatcher registration nor listener
     * calls.
     */
    fun restoreWindow(window: Window) {
        if (!window.isRestorable) return // Ignore non-restorable windows
        if (window is IntentReceiver) appContext.getIntentDispatcher().register(window)
        windowAddedListeners.forEach { it.onWindowAdded(window) }
    }

    /**
     * Only the first slot holding the window is changed. Listeners are told even when no slot held
     * it.
     */
    fun removeWindow(window: Window) {
        if (window is IntentReceiver) appContext.getIntentDispatcher().unregister(window)
        // Search all slots for the one holding the window.
        for (slot in slots.values) {
            if (slot.hasWindow(window)) {
                slot.removeWindow(window)
                break
            }
        }
        windowRemovedListeners.forEach { it.onWindowRemoved(window) }
    }

    private val windowAddedListeners = ArrayList<OnWindowAddedListener>()
    private val windowRemovedListeners = ArrayList<OnWindowRemovedListener>()

    /**
     * Saves the slots' originalWindows, with the main slot's windows first.
     */
    fun saveState() {
        val set = ArrayList<Window>()
        set.addAll(mainSlot!!.originalWindows)
        leftSlot?.apply { set.addAll(originalWindows) }
        bottomSlot?.apply { set.addAll(originalWindows) }

        set.find { it.isMainWindow }?.apply {
            prefs.putString(KEY_MAIN_WINDOW, this::class.java.name)
            prefs.save()
        }

        // Wiping the directory stops files from a larger earlier save from being loaded again.
        FileManager.deleteRecursively(stateDir)
        stateDir.mkdir()

        var i = 0
        set.forEach {
            if (it.isRestorable) {
                try {
                    saveWindow(it, i)
                    // i advances only on a successful write, so the files stay numbered without
                    // gaps; loadState stops at the first missing number.
                    i++
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        // Converts each slot's current index into an index among the saved windows. Example: for
        // [A, B (not restorable), C (current)], x=2 and s=1 give 1, which is C's saved position.
        // If B is current, x=1 and s=0 give 1, then the step below gives 0, which is A.
        slots.values.forEach {
            val item = it.currentWindow
            if (item != null) {
                val initPos = it.windows.indexOf(it.currentWindow).let { x ->
                    var s = 0
                    for (i in 0 until x) {
                        val window = it.windows[i]
                        if (!window.isRestorable) s++
                    }

                    x - s
                }.let { x ->
                    // A non-restorable current window isn't saved, so step back one
                    if (it.currentWindow!!.isRestorable) x else x - 1
                }
                saveSlotPosition(it, initPos)
            }
        }
    }

    /**
     * Uses Java serialization, so every saved window must be Serializable. Closing the object
     * stream also closes the file stream.
     */
    private fun saveWindow(window: Window, i: Int) {
        if (window.isInitialized) window.onSerialize()
        ObjectOutputStream(FileOutputStream(
                File(stateDir, i.toString()))).use { it.writeObject(window) }
    }

    fun loadState() {
        // The stateDir getter creates the directory first. The count includes every entry in it,
        // so the array is at least as large as the numbered run read below.
        val length = stateDir.list().size
        val windows = arrayOfNulls<Window?>(length)
        var i = 0
        while (File(stateDir, i.toString()).exists()) {
            var window: Window? = null
            try {
                // A file that fails to read leaves a null, and the filter below drops it.
                window = loadWindow(i)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            windows[i] = window
            i++
        }

        val set = windows
                .filter { it != null && it.isRestorable }
                .toMutableList()

        var window = set.find { it!!.isMainWindow }
        // With no main window among the files, one is rebuilt from the stored class name and put
        // first.
        if (window == null) {
            prefs.getString(KEY_MAIN_WINDOW, null)?.apply {
                // Needs an accessible no-argument constructor; failures here are not caught.
                window = Class.forName(this).newInstance() as Window
                window!!.appContext = appContext
                window!!.isMainWindow = true
                set.add(0, window)
            }
        }

        // Now that all the needed windows are prepared
        // they will be added to their respective slots
        set.forEach {
            val slot = findSlot(it!!.originalSlot, true)!!
            slot.addRestoredWindow(it)
            restoreWindow(it)
        }

        // Runs after every window is in place, so each stored index refers to the full list.
        slots.values.forEach { restoreSlotPosition(it) }
    }

    private fun loadWindow(i: Int) = FileInputStream(File(stateDir, i.toString())).use { file ->
            ObjectInputStream(file).use {
        val window = it.readObject() as Window
        // appContext is set before onDeserialize runs.
        window.appContext = appContext
        window.onDeserialize()
        return@use window
    } }

    /**
     * Subclasses match too. The found window is restored if it is not yet initialized, so callers
     * get it ready to use.
     */
    fun <T : Window> findWindowByType(c: Class<T>): T? {
        val window = getWindows().find { c.isInstance(it) } ?: return null
        if (!window.isInitialized) window.restore()
        return c.cast(window)
    }

    /**
     * Only the exact class matches; subclasses are skipped.
     */
    fun <T : Window> findWindowByExactClass(c: Class<T>): T? {
        val window = getWindows().find { c == it.javaClass } ?: return null
        if (!window.isInitialized) window.restore()
        return c.cast(window)
    }

    /**
     * Unlike the two finders above, this does not restore uninitialized windows.
     */
    fun <T : Window> findWindows(c: Class<T>): Collection<T> {
        return getWindows().filter { c.isInstance(it) }.map { c.cast(it)!! }
    }

    /**
     * Returns true when the slot is now shown alone, and false when the full layout was restored.
     */
    fun toggleSlot(slot: WindowSlot): Boolean {
        return if (openSlot == slot) {
            resetViewVisibility()
            false
        } else {
            showSlot(slot)
            true
        }
    }

    override fun onFirstRun() {
        saveState()
    }

    override fun onPause() {
        // saveState dereferences mainSlot, so saving is skipped until initSlots has found it.
        if (hasMainSlot) saveState()
        getWindows().forEach { if (it.isInitialized) it.onPause() }
    }

    override fun onDestroy() {
        if (hasMainSlot) saveState()
        getWindows().forEach { if (it.isInitialized) it.onDestroy() }
    }

    /**
     * Compared with Action.label in showMenu.
     */
    private val excludedLabels = ArrayList<String>()

    fun excludeFromMenu(label: String) {
        excludedLabels.add(label)
    }

    fun showMenu(anchor: View) {
        val menu = PopupMenu(context, anchor)
        menu.addActions(actions.filter { !excludedLabels.contains(it.label) })
        menu.showMenu()
    }

    /**
     * Menu, Hide and FullScreen are found by name through reflection in createActionByName.
     * Renaming one, or changing its single View parameter, makes construction throw.
     */
    @UIAction(icon = R.drawable.ic_menu_24dp)
    fun Menu(view: View) {
        showMenu(view)
    }

    fun openActionBarMenu() {
        val ab = mainSlot!!.actionBar!!
        showMenu(ab.menuButton)
    }

    @UIAction(icon = R.drawable.ic_close_white_24dp, label = "Hide", category = -1)
    fun Hide(view: View) {
        // Walks up from the button until it reaches the slot that contains it; a view outside any
        // slot ends in a null dereference.
        var v: ViewParent? = view.parent
        while (v !is WindowSlot) v = v!!.parent
        v.hide()
    }

    /**
     * These are initialized after the init block, in declaration order; initSlots reads them.
     */
    private val menuAction = createActionByName("Menu")
    private val hideAction = createActionByName("Hide")
    private val fullScreenAction = createActionByName("FullScreen")

    private fun createActionByName(name: String): Action {
        // declaredMethods lists only this class's own methods, not inherited ones.
        return createAction(WindowManager::class.java.declaredMethods.find {
            it.name == name && it.parameterTypes.let {
                it.size == 1 && it[0] == View::class.java
            }
        } ?: throw IllegalArgumentException(
                "No action with name $name found"), this)!!
    }

    @UIAction(icon = R.drawable.ic_fullscreen_24dp, priority = 10, category = -3)
    fun FullScreen(view: View) {
        var v: ViewParent? = view.parent
        while (v !is WindowSlot) v = v!!.parent
        toggleSlot(v)
    }

    fun showWindow(window: Window) {
        if (!window.isInitialized) window.restore()
        // The window must already be in a slot.
        window.slot!!.currentWindow = window
    }

    fun replaceWindow(w1: Window, w2: Window, animate: Boolean = true) {
        // The slot is replaced first; the dispatcher and listeners are updated afterwards, with
        // removal reported before addition.
        val slot = w1.slot ?: throw IllegalArgumentException("The window being " +
                "replaced isn't open")
        slot.replaceWindow(w1, w2, animate)

        if (w1 is IntentReceiver) appContext.getIntentDispatcher().unregister(w1)
        if (w2 is IntentReceiver) appContext.getIntentDispatcher().register(w2)

        windowRemovedListeners.forEach { it.onWindowRemoved(w1) }
        windowAddedListeners.forEach { it.onWindowAdded(w2) }
    }

    /**
     * Only windows implementing Savable are checked.
     */
    val hasUnsavedWindows: Boolean
        get() = getWindows().any {
            if (it is Savable) !it.isSaved() else false
        }

    fun showSlot(slot: WindowSlot) {
        // Mark this view and its parent hierarchy as visible
        // then hide all else.

        val rootView = appContext.getActivity().getRootLayout()

        val visible = ArrayList<View>()
        var view: View? = slot
        // The slot must sit under rootView, or the walk reaches a null parent.
        while (view != rootView) {
            view!!.visibility = View.VISIBLE
            visible.add(view)
            view = view.parent as View?
        }

        // getChildViews stops at WindowSlots, so the views inside the shown slot are left as they
        // are.
        getChildViews(rootView).forEach {
            if (!visible.contains(it)) it.visibility = View.GONE
        }

        // Gives the shown slot a menu button even if it is not the slot that normally has one.
        slot.addAction(menuAction)
    }

    fun resetViewVisibility() {
        if (!hasSingleOpenSlot) return // Do nothing unless exactly one slot is open.
        val slot = openSlot
        // The slot that got Menu in initSlots (left, else main) keeps it.
        if (slot != (leftSlot ?: mainSlot)) slot!!.removeAction(menuAction)

        getChildViews(appContext.getActivity().getRootLayout()).forEach { it.visibility = View.VISIBLE }
    }

    /**
     * The root itself is not included, and a WindowSlot root yields an empty set.
     */
    private fun getChildViews(g: ViewGroup): Set<View> {
        val set = HashSet<View>()
        if (g is WindowSlot) return set

        for (i in 0 until g.childCount) {
            val view = g.getChildAt(i)
            set.add(view)
            if (view is ViewGroup) set.addAll(getChildViews(view))
        }
        return set
    }

    private fun saveSlotPosition(slot: WindowSlot, i: Int) {
        prefs.putInt(KEY_SLOT_POS_PREFIX + slot.slotId, i)
        prefs.save()
    }

    private fun restoreSlotPosition(slot: WindowSlot) {
        // Returns -1 when no position is stored; it is passed to setCurrentWindow unchanged.
        val i = prefs.getInt(KEY_SLOT_POS_PREFIX + slot.slotId, -1)
        slot.setCurrentWindow(i)
    }

    companion object {
        private const val TAG = "WindowManager"

        private const val SLOT_MAIN = "com.evretor.app.slot.main"
        private const val SLOT_LEFT = "com.evretor.app.slot.left"
        private const val SLOT_BOTTOM = "com.evretor.app.slot.bottom"

        private const val KEY_MAIN_WINDOW = "com.evretor.app.key.main_window"

        private const val KEY_SLOT_POS_PREFIX = "com.evretor.app.key.slot_pos:"

        /**
         * A getter, so each access builds the File and calls mkdirs.
         */
        private val stateDir get() = File(AppContext.getDataDir(), "var/wm").apply { mkdirs() }
    }
}
