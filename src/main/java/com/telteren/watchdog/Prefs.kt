/*
 * Reads and writes two settings in one private SharedPreferences file; writes use apply, so they
 * are saved in the background.
 */
package com.telteren.watchdog

import android.content.Context

/** User settings in the "watchdog" SharedPreferences: Simple Mode and the last What's-New version seen. */
object Prefs {
    private const val KEY_SIMPLE = "simple_mode"
    private const val KEY_WHATS_NEW = "whats_new_seen"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("watchdog", Context.MODE_PRIVATE)

    fun simple(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_SIMPLE, false)

    fun setSimple(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean(KEY_SIMPLE, v).apply()

    /**
     * Before any mark the stored value is null, so this is false until markWhatsNewSeen stores
     * exactly this version.
     */
    fun whatsNewSeen(ctx: Context, version: String): Boolean = prefs(ctx).getString(KEY_WHATS_NEW, null) == version

    fun markWhatsNewSeen(ctx: Context, version: String) = prefs(ctx).edit().putString(KEY_WHATS_NEW, version).apply()
}
