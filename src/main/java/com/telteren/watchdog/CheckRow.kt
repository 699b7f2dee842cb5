package com.telteren.watchdog

/** A plain-English per-check row. */
data class CheckRow(val title: String, val pkg: String, val state: String, val lines: List<String>, val sev: Severity, val fix: Fix, val fixLabel: String)
