/*
 * Four severity levels, declared in ascending order from OK to HIGH.
 */
package com.telteren.watchdog

enum class Severity { OK, INFO, WARN, HIGH }
