/*
 * Wraps one private SharedPreferences file: reads go straight to the file, while puts collect in a
 * single editor and reach the file only on save().
 */
package com.evretor.app.util

import android.content.Context

/** A SharedPreferences file called name; puts are committed on save(). */
class Preferences(context: Context, name: String) {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * Values put through this editor aren't seen by getString or getInt until save commits them.
     */
    private val editor = prefs.edit()

    fun getString(key: String, def: String?): String? = prefs.getString(key, def)

    fun putString(key: String, value: String) {
        editor.putString(key, value)
    }

    fun getInt(key: String, def: Int): Int = prefs.getInt(key, def)

    fun putInt(key: String, value: Int) {
        editor.putInt(key, value)
    }

    fun save() {
        editor.commit()
    }
}
