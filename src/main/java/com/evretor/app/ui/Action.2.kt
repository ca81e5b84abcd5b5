package com.evretor.app.ui

import com.evretor.app.util.isEnabled
import java.lang.reflect.Method

/**
 * Collects the children of each enabled action whose label starts with path. The actions
 * themselves are not added. A disabled class gives an empty list.
 */
fun findActions(path: String, obj: Any): List<Action> {
    val clazz = obj.javaClass
    if (!isEnabled(clazz)) return ArrayList<Action>()
    val methods = clazz.methods
    val actions = ArrayList<Action>()
    for (m in methods) {
        if (!isEnabled(m)) continue
        val action = m.getAnnotation<UIAction>(UIAction::class.java)
        if (action != null) {
            // indexOf == 0 means the label starts with path.
            if (action.label.indexOf(path) == 0) {
                actions.addAll(Action(action, m, obj, action.label).children)
            }
        }
    }
    actions.sort()
    return actions
}

fun findActions(obj: Any): List<Action> {
    val actions = ArrayList<Action>()
    val clazz = obj.javaClass
    if (!isEnabled(clazz)) return ArrayList<Action>()
    val methods = clazz.methods
    for (m in methods) {
        if (!isEnabled(m)) continue
        val action = m.getAnnotation<UIAction>(UIAction::class.java)
        if (action != null)
            actions.add(Action(action, m, obj, action.label))
    }
    actions.sort()
    return actions
}

/**
 * Returns null for a disabled method. Throws if the method has no UIAction.
 */
fun createAction(method: Method, obj: Any): Action? {
    if (!isEnabled(method)) return null
    val action = method.getAnnotation<UIAction>(UIAction::class.java)
            ?: throw IllegalArgumentException("Method " + method.name + " is not an action")
    return Action(action, method, obj, action.label)
}
