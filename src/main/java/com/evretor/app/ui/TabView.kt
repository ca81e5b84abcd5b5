/*
 * Shows Tab views in a horizontally scrolling row; a HorizontalScrollView takes a single child, so
 * the tabs go into the inner LinearLayout. The selection is tracked in selected: assigning
 * currentTab marks a tab and then notifies the listener, while selectTab, removeTabAt and
 * removeAllTabs change the mark without notifying anyone.
 */
package com.evretor.app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

/**
 * A scrollable row of tabs; setting the current tab selects it and tells the listener.
 */
class TabView(context: Context, attrs: AttributeSet? = null) : HorizontalScrollView(context, attrs) {

    fun interface OnTabSelectedListener {
        fun onTabSelected(tab: Tab)
    }

    private val row = LinearLayout(context)

    var onTabSelectedListener: OnTabSelectedListener? = null

    private var selected: Tab? = null

    var currentTab: Tab?
        get() = selected
        set(tab) {
            selectTab(tab)
            // A null tab clears the selection without calling the listener.
            if (tab != null) onTabSelectedListener?.onTabSelected(tab)
        }

    init {
        isHorizontalScrollBarEnabled = false
        addView(row, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * An index with no child makes the cast of null throw.
     */
    fun getTabAt(i: Int): Tab = row.getChildAt(i) as Tab

    fun addTab(i: Int, tab: Tab) = row.addView(tab, i)

    fun removeTabAt(i: Int) {
        // Clears the selection first so the removed tab isn't left as the selected one; the
        // listener is not told.
        if (row.getChildAt(i) == currentTab) selectTab(null)
        row.removeViewAt(i)
    }

    fun removeAllTabs() {
        selectTab(null)
        row.removeAllViews()
    }

    /**
     * Marks the tab selected without telling the listener.
     */
    fun selectTab(tab: Tab?) {
        selected?.isSelected = false
        tab?.isSelected = true
        selected = tab
    }
}
