/*
 * Shows a window's icon and title as a tab inside an ancestor TabView, with a selection indicator.
 * Assigning window copies its icon and title into the views. A click makes this the TabView's
 * current tab, and a second quick click on the already current tab notifies the enclosing
 * WindowSlot.
 */
package com.evretor.app.ui

import android.content.Context
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.evretor.app.R
import com.evretor.app.util.nowMillis

class Tab(context: Context) : FrameLayout(context), View.OnClickListener {
    private val iconView: ImageView
    private val titleView: TextView
    private val indicator: View
    private var currentWindow: Window? = null
    /**
     * Reading this before any window has been assigned throws. The setter copies icon and title
     * only at assignment time.
     */
    var window: Window
        get() = currentWindow!!
        set(window) {
            currentWindow = window
            icon = window.icon
            title = window.title
        }
    var icon = 0
        set(icon) {
            field = icon
            // A value of 0 means no icon, and GONE frees the icon's space.
            if (icon != 0) {
                iconView.setImageResource(this.icon)
                iconView.visibility = View.VISIBLE
            } else {
                iconView.visibility = View.GONE
            }
        }
    var title: String
        get() = titleView.text.toString()
        set(title) {
            // The EDITABLE buffer type lets editableTitle hand out the title's Editable.
            titleView.setText(title, TextView.BufferType.EDITABLE)
        }
    val editableTitle: Editable
        get() = titleView.editableText
    private var lastClickTime = 0L

    init {
        setOnClickListener(this)

        layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_HORIZONTAL
        )
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.tab, this)
        iconView = findViewById(R.id.tab_icon)!!
        titleView = findViewById(R.id.tab_title)!!
        indicator = findViewById(R.id.tab_selection_indicator)!!
    }

    /**
     * Returns the nearest TabView ancestor, or null once the tab is detached.
     */
    internal val tabView: TabView?
        get() {
            var parent = parent
            while (parent != null) {
                if (parent is TabView) return parent
                parent = parent.parent
            }
            return null
        }

    private val slot: WindowSlot?
        get() {
            var parent = parent
            while (parent != null) {
                if (parent is WindowSlot) return parent
                parent = parent.parent
            }
            return null
        }


    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        if (selected) {
            indicator.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the indicator's space, so the tab's layout does not
            // shift on selection.
            indicator.visibility = View.INVISIBLE
        }
    }

    override fun onClick(view: View) {
        val tab = view as Tab
        val tabView = tabView
        // A click that switches tabs records no time, so a double click needs two more clicks once
        // the tab is current.
        if (tabView!!.currentTab != this) {
            tabView.currentTab = tab
        } else if (nowMillis() - lastClickTime > 500) {
            lastClickTime = nowMillis()
        } else {
            // Second click on the current tab within 500 ms
            slot?.onTabDoubleClick()
        }
    }
}
