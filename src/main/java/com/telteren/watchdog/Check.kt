/*
 * Lists the eight checks, each with a technical label and a plain label; LOCATION uses the same
 * text for both.
 */
package com.telteren.watchdog

enum class Check(val tech: String, val plain: String) {
    SIGNATURES("Signatures", "ID badges"),
    DEBUG("Debug builds", "Test versions"),
    OVERLAY("Overlay", "Draw on top"),
    SMS("SMS", "Texts"),
    LOCATION("Location", "Location"),
    ACCESSIBILITY("Accessibility", "Screen control"),
    HIDDEN("Hidden", "Hidden apps"),
    SIDELOAD("Sideloaded", "Not from a store"),
}
