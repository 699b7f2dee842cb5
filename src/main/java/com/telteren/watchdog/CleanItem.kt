package com.telteren.watchdog

import android.content.Context

/** A cleanup action: a key, a title, a hint and how to open it. */
data class CleanItem(val key: String, val title: String, val hint: String, val open: (Context) -> Unit)
