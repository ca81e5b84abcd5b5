package com.evretor.app.ui

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import android.view.View

class PopupMenu(
        private val context: Context,
        private val anchor: View
) : MenuItem.OnMenuItemClickListener {

    private val popup: android.widget.PopupMenu = android.widget.PopupMenu(context, anchor)
    private val menu: Menu = popup.menu
    private val actions = mutableListOf<Action>()

    fun addAction(action: Action) {
        // Duplicates are found by Action equality. An equal action merges into the one already
        // held, so it never makes a second menu entry.
        if (actions.contains(action)) {
            val existing = actions[actions.indexOf(action)]
            // Adding the very same instance twice is a no-op, so an action is never merged into
            // itself.
            if (action !== existing) {
                existing.merge(action)
            }
        } else {
            actions.add(action)
        }
    }

    fun addActions(actions: Collection<Action>) {
        for (action in actions) {
            addAction(action)
        }
    }

    fun showMenu() {
        // Give "New" priority
        val newAction = actions.find { it.label == "New" }
        // Priority is set before sorting, so "New" is ordered by Action's own comparison with this
        // value.
        newAction?.priority = 1

        actions.sort()

        for (action in actions) {
            menu.add(getLabel(action))
                    .setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            // If this isn't a terminal menu item with a registered handler
                            // but it DOES have child actions, create a submenu for them.
                            if (!isPerformable(action) && action.children.isNotEmpty()) {
                                // Child actions open in a new PopupMenu on the same anchor. The
                                // current popup is dismissed first so only one is visible.
                                val subMenu = PopupMenu(context, anchor)
                                subMenu.addActions(action.children)
                                popup.dismiss()
                                subMenu.showMenu()
                                return true
                            } else if (isPerformable(action)) {
                                performAction(action, anchor)
                                return true
                            }
                            // The item is neither performable nor has children, so the click is
                            // reported as not consumed.
                            return false
                        }
                    })
        }
        popup.show()
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // All of the handling is handled by the handlers added in showMenu;
        // there is no global handler set as a MenuItem.OnMenuItemClickListener
        return true
    }
}

/**
 * Recurses through chains of single children until it reaches an action with zero or several
 * children.
 */
private fun resolvePerformable(action: Action): Boolean {
    return if (action.children.size == 1)
    // A single sub-action is shown in place of its parent, so its handler decides.
        resolvePerformable(action.children[0])
    else
        action.hasHandler()
}

private fun buildLabel(action: Action): String {
    // A null label throws here. For example, "Open" with the single child "File" gives "Open
    // File".
    var label = action.label!!
    if (action.children.size == 1) {
        // Action has exactly one sub-action, append its label
        val sub = action.children[0]
        label += " " + buildLabel(sub)
    }
    return label
}

public fun getLabel(action: Action): String {
    return buildLabel(action)
}

public fun isPerformable(action: Action): Boolean {
    return resolvePerformable(action)
}

public fun performAction(action: Action, view: View) {
    if (action.children.size == 1)
    // If an action has one child, then it is displayed directly.
        // Perform the action on the child.
        performAction(action.children[0], view)
    else
        action.perform(view)
}
