package com.evretor.app.ui

import android.view.View

/**
 * Recurses through chains of single children until it reaches an action with zero or several
 * children.
 */
private fun resolveCheckable(action: Action): Boolean {
    return if (action.children.size == 1)
    // A single sub-action is shown in place of its parent, so its handler decides.
        resolveCheckable(action.children[0])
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

public fun isCheckable(action: Action): Boolean {
    return resolveCheckable(action)
}

public fun performAction(action: Action, view: View) {
    if (action.children.size == 1)
    // If an action has one child, then it is displayed directly.
        // Perform the action on the child.
        performAction(action.children[0], view)
    else
        action.perform(view)
}
