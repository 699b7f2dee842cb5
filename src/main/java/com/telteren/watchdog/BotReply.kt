package com.telteren.watchdog

import android.content.Context

/** A bot reply. `action` is an optional callback run with a Context. */
data class BotReply(val text: String, val action: ((Context) -> Unit)? = null)
