/*
 * Wraps the private SharedPreferences file drive_prefs in typed get and put calls. init must run
 * first, because any call before it reads the unset lateinit sp and throws.
 */
package com.quaritra.drive.util

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private lateinit var sp: SharedPreferences

    fun init(context: Context) { sp = context.getSharedPreferences("drive_prefs", Context.MODE_PRIVATE) }

    fun getBoolean(key: String, def: Boolean): Boolean = sp.getBoolean(key, def)
    /**
     * apply makes the value visible to the next get at once and writes the file in the background.
     */
    fun putBoolean(key: String, v: Boolean) = sp.edit().putBoolean(key, v).apply()
    fun getInt(key: String, def: Int): Int = sp.getInt(key, def)
    fun putInt(key: String, v: Int) = sp.edit().putInt(key, v).apply()
    fun getString(key: String, def: String): String = sp.getString(key, def) ?: def
    fun putString(key: String, v: String) = sp.edit().putString(key, v).apply()
}
