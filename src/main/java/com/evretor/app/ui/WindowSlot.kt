package com.evretor.app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.evretor.app.core.AppContext

/**
 * A place on screen holding windows as tabs. It shows the current window's action bar (or
 * [defaultActionBar] when there is none) above the window's view. Actions added to the slot appear
 * in the bars of all its windows.
 */
class WindowSlot(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private lateinit var appContext: AppContext

    private val windowList = ArrayList<Window>()
    val windows: List<Window> get() = windowList

    /**
     * Maps a window put in by replaceWindow to the window it replaced.
     */
    private val replaced = HashMap<Window, Window>()

    /**
     * The windows, each replacing window given as the window it replaced.
     */
    val originalWindows: List<Window> get() = windowList.map { replaced[it] ?: it }

    private val slotActions = ArrayList<Action>()
    private val tabView = TabView(context)
    private val barHolder = FrameLayout(context)
    private val windowHolder = FrameLayout(context)
    val defaultActionBar = ActionBar(context)

    var currentWindow: Window? = null
        set(window) {
            if (window != null && !window.isInitialized) window.restore(appContext)
            field = window
            barHolder.removeAllViews()
            windowHolder.removeAllViews()
            if (window == null) {
                tabView.selectTab(null)
                barHolder.addView(defaultActionBar)
                return
            }
            tabView.selectTab(tabView.getTabAt(windowList.indexOf(window)))
            barHolder.addView(detach(window.actionBar))
            windowHolder.addView(detach(window.rootView), FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            window.onVisible()
        }

    val actionBar: ActionBar? get() = currentWindow?.actionBar ?: defaultActionBar

    val currentWindowPos: Int get() = windowList.indexOf(currentWindow)

    val slotId: String get() = appContext.getWindowManager().getSlotId(this)

    init {
        orientation = VERTICAL
        tabView.onTabSelectedListener = TabView.OnTabSelectedListener { currentWindow = it.window }
        addView(tabView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(barHolder, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(windowHolder, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        barHolder.addView(defaultActionBar)
    }

    private fun detach(view: View): View {
        (view.parent as? ViewGroup)?.removeView(view)
        return view
    }

    fun setAppContext(appContext: AppContext) {
        this.appContext = appContext
    }

    fun isOpen(): Boolean = visibility == View.VISIBLE

    fun hide() {
        visibility = View.GONE
    }

    fun addAction(action: Action) {
        if (!slotActions.contains(action)) slotActions.add(action)
        defaultActionBar.addAction(action)
        windowList.forEach { it.actionBar.addAction(action) }
    }

    fun removeAction(action: Action) {
        slotActions.remove(action)
        defaultActionBar.removeAction(action)
        windowList.forEach { it.actionBar.removeAction(action) }
    }

    /**
     * Adds the window at index (-1 appends) and makes it current, showing the slot if hidden (with
     * the whole layout again when Full Screen hid it).
     */
    fun addWindow(index: Int, window: Window) {
        insertWindow(if (index == -1) windowList.size else index, window)
        if (!isOpen()) appContext.getWindowManager().resetViewVisibility()
        visibility = View.VISIBLE
        currentWindow = window
    }

    /**
     * Appends a window read back from saved state; it is initialized when first shown.
     */
    fun addRestoredWindow(window: Window) = insertWindow(windowList.size, window)

    private fun insertWindow(index: Int, window: Window) {
        windowList.add(index, window)
        window.setSlot(this)
        window.actionBar.addActions(slotActions)
        tabView.addTab(index, Tab(context).also { it.window = window })
    }

    fun hasWindow(window: Window): Boolean = windowList.contains(window)

    /**
     * Removes the window; when it was current, the window that takes its place becomes current.
     */
    fun removeWindow(window: Window) {
        val i = windowList.indexOf(window)
        if (i == -1) return
        windowList.removeAt(i)
        tabView.removeTabAt(i)
        replaced.remove(window)
        window.actionBar.removeActions(slotActions)
        window.setSlot(null)
        if (currentWindow == window)
            currentWindow = if (windowList.isEmpty()) null else windowList[minOf(i, windowList.size - 1)]
    }

    fun replaceWindow(w1: Window, w2: Window, animate: Boolean) {
        val i = windowList.indexOf(w1)
        if (i == -1) throw IllegalArgumentException("The window being replaced isn't in this slot")
        val wasCurrent = currentWindow == w1
        windowList[i] = w2
        replaced[w2] = replaced.remove(w1) ?: w1
        w1.actionBar.removeActions(slotActions)
        w1.setSlot(null)
        w2.setSlot(this)
        w2.originalSlot = slotId
        w2.actionBar.addActions(slotActions)
        tabView.getTabAt(i).window = w2
        if (wasCurrent) currentWindow = w2
    }

    /**
     * Makes the window at i current; -1 (or any index without a window) leaves none current.
     */
    fun setCurrentWindow(i: Int) {
        currentWindow = windowList.getOrNull(i)
    }

    fun refreshTab(window: Window) {
        val i = windowList.indexOf(window)
        if (i != -1) tabView.getTabAt(i).window = window
    }

    /**
     * Removes every window and slot action, without closing the windows.
     */
    fun clear() {
        currentWindow = null
        windowList.forEach {
            it.actionBar.removeActions(slotActions)
            it.setSlot(null)
        }
        windowList.clear()
        replaced.clear()
        tabView.removeAllTabs()
        defaultActionBar.removeActions(slotActions)
        slotActions.clear()
    }

    /**
     * A double tap on the action bar shows this slot alone, or the whole layout again.
     */
    fun handleDoubleBackTap() {
        appContext.getWindowManager().toggleSlot(this)
    }

    fun onTabDoubleClick() {
        appContext.getWindowManager().toggleSlot(this)
    }
}
