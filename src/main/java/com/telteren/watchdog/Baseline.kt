/*
 * A plain enum of four baseline states, with no data or behaviour.
 */
package com.telteren.watchdog

enum class Baseline { NEW, UNCHANGED, ROTATED, CHANGED }
