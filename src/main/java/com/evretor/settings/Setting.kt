package com.evretor.settings

/**
 * Marks a one-argument setter (or a static field) as a user setting. Its key is
 * category + "." + name, the name defaulting to the member's name. The default matching the
 * member's type (Int, Boolean or String) applies until the user stores a value.
 */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Setting(
        val category: String = "",
        val name: String = "",
        val type: SettingType = SettingType.DEFAULT,
        val index: Int = 0,
        val defaultInt: Int = 0,
        val defaultBoolean: Boolean = false,
        val defaultString: String = ""
)

/**
 * The values a setting may take: strings for a String setting, ints for an Int setting.
 */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PossibleValues(
        val values: Array<String> = [],
        val intValueList: IntArray = []
)

enum class SettingType { DEFAULT, COLOR, FILE }

interface OnSettingsAppliedListener {
    fun onSettingsApplied()
}
