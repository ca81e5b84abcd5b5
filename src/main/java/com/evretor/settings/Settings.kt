package com.evretor.settings

import android.content.Context
import android.content.SharedPreferences
import java.lang.reflect.Field
import java.lang.reflect.Member
import java.lang.reflect.Method
import java.lang.reflect.Modifier

internal const val SETTINGS_PREFS = "com.evretor.settings"

/**
 * One @Setting member: a one-argument method or a static field.
 */
class SettingDeclaration(val member: Member, val setting: Setting, val possibleValues: PossibleValues?) {
    val key: String = setting.category + "." + setting.name.ifEmpty { member.name }

    val valueType: Class<*> = when (member) {
        is Method -> member.parameterTypes[0]
        else -> (member as Field).type
    }

    val isInt: Boolean get() = valueType == Int::class.javaPrimitiveType || valueType == Int::class.javaObjectType
    val isBoolean: Boolean get() = valueType == Boolean::class.javaPrimitiveType || valueType == Boolean::class.javaObjectType

    val default: Any
        get() = if (isInt) setting.defaultInt else if (isBoolean) setting.defaultBoolean else defaultString

    /**
     * A static field's initializer is its default.
     */
    private val defaultString: String =
        if (member is Field && setting.defaultString.isEmpty())
            member.apply { isAccessible = true }.get(null)?.toString() ?: ""
        else setting.defaultString

    fun read(prefs: SharedPreferences): Any = when {
        !prefs.contains(key) -> default
        isInt -> prefs.getInt(key, setting.defaultInt)
        isBoolean -> prefs.getBoolean(key, setting.defaultBoolean)
        else -> prefs.getString(key, null) ?: default
    }

    fun write(prefs: SharedPreferences, value: Any) {
        val editor = prefs.edit()
        when {
            isInt -> editor.putInt(key, (value as Number).toInt())
            isBoolean -> editor.putBoolean(key, value as Boolean)
            else -> editor.putString(key, value.toString())
        }
        editor.commit()
    }

    /**
     * Passes the value to the member of target, or to the static field when target is null.
     */
    fun apply(target: Any?, value: Any) {
        when (member) {
            is Method -> member.apply { isAccessible = true }.invoke(target, value)
            is Field -> member.apply { isAccessible = true }.set(null, value)
        }
    }
}

/**
 * The @Setting methods of c and its superclasses, plus the static @Setting fields they declare.
 * An overriding method's annotation wins over the one it overrides; each method counts once.
 */
fun findSettings(c: Class<*>): List<SettingDeclaration> {
    val seen = HashSet<String>()
    val list = ArrayList<SettingDeclaration>()
    var clazz: Class<*>? = c
    while (clazz != null && clazz != Any::class.java) {
        for (m in clazz.declaredMethods) {
            val setting = m.getAnnotation(Setting::class.java) ?: continue
            if (m.parameterTypes.size != 1) continue
            if (!seen.add(m.name + m.parameterTypes[0].name)) continue
            list.add(SettingDeclaration(m, setting, m.getAnnotation(PossibleValues::class.java)))
        }
        for (f in clazz.declaredFields) {
            val setting = f.getAnnotation(Setting::class.java) ?: continue
            if (!Modifier.isStatic(f.modifiers)) continue
            list.add(SettingDeclaration(f, setting, f.getAnnotation(PossibleValues::class.java)))
        }
        clazz = clazz.superclass
    }
    return list
}

fun settingsPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)

/**
 * Calls each @Setting member of target with its stored value or declared default, then tells
 * target through onSettingsApplied.
 */
fun applySettings(context: Context, target: Any) {
    val prefs = settingsPreferences(context)
    for (declaration in findSettings(target.javaClass)) {
        declaration.apply(if (declaration.member is Field) null else target, declaration.read(prefs))
    }
    if (target is OnSettingsAppliedListener) target.onSettingsApplied()
}
