package com.telteren.watchdog

/** Simple Mode wording: swaps technical words for the plain ones the screens use. */
object Plain {
    /** Longer phrases come first, so "signing certificate" is replaced before "certificate". Each pattern is compiled once. */
    private val WORDS = listOf(
        "user-installed certificate authority" to "extra security pass",
        "certificate authority" to "security pass",
        "CA certificates" to "security passes",
        "CA certificate" to "security pass",
        "user CAs" to "extra security passes",
        "user CA" to "extra security pass",
        "signing certificate" to "ID badge",
        "signing key" to "ID badge",
        "signer" to "ID badge",
        "SYSTEM_ALERT_WINDOW" to "draw on top",
        "overlay" to "draw on top",
        "debug-signed" to "test version",
        "debuggable" to "test version",
        "debug build" to "test version",
        "sideloaded" to "not from an app store",
        "accessibility service" to "screen control",
        "accessibility" to "screen control",
        "device administrator" to "phone-control access",
        "device admin" to "phone-control access",
        "notification access" to "reading notifications",
        "background location" to "location all the time",
        "precise location" to "exact location",
        "SMS" to "texts",
        "USB debugging" to "USB test access",
        "wireless debugging" to "wireless test access",
        "security patch" to "security update",
    ).map { (tech, plain) -> Triple(Regex(Regex.escape(tech), RegexOption.IGNORE_CASE), tech, plain) }

    /** A match that starts with a capital where the listed word doesn't (a title's first word) keeps it. */
    fun simplify(text: String): String =
        WORDS.fold(text) { t, (regex, tech, plain) ->
            regex.replace(t) { m ->
                if (m.value[0].isUpperCase() && !tech[0].isUpperCase()) plain.replaceFirstChar { it.uppercase() } else plain
            }
        }
}
