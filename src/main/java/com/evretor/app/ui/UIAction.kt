package com.evretor.app.ui

/**
 * Marks a method as an action. location is a "::" menu path ("Show", "New::Shell"); an empty
 * label is made from the method name. category is a bit mask against ActionBar.mode, level 1
 * always goes to the overflow menu.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class UIAction(
    val icon: Int = 0,
    val label: String = "",
    val location: String = "",
    val hint: String = "",
    val level: Int = 5,
    val disabled: Boolean = false,
    val category: Int = 1,
    val showAsAction: Int = 0,
    val priority: Int = 0,
    val pressable: Boolean = false,
    val hideWindowBarOnTap: Boolean = false
)
