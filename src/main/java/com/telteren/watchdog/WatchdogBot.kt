/*
 * Turns typed chat commands into replies about an already finished security scan, without scanning
 * anything itself. `reply` lowercases and trims the input, then checks it against an ordered chain
 * of exact, prefix and substring rules, and answers from the first one that matches. Each branch
 * reads fields of the `ScanReport` it was given and returns a `BotReply` holding text. Some
 * replies also carry an action lambda that takes a context, for opening app info, uninstall,
 * sharing or fix screens. The `simple` flag picks between technical and plain wording through
 * `pick`, while `find` turns typed names into apps and `list` formats app lists.
 */
package com.telteren.watchdog

/**
 * Holds no state, so one instance can answer any number of queries against different reports.
 */
class WatchdogBot {

    /**
     * With `simple` true it returns the shorter command list. Otherwise the list also names
     * stalkerware and spells out "signatures".
     */
    fun greeting(simple: Boolean = false): String = if (simple)
        "Hi, I'm Watchdog. Try: score, sigs, sms, location, hidden, sideload, accessibility, overlay, debug, explain <app>, or help."
    else
        "Hi, I'm Watchdog. Try: score, signatures, debug, overlay, sms, location, hidden, sideload, accessibility, stalkerware, explain <app>, or help."

    /** True when the input asks for a new scan (full or of specific apps). */
    fun needsFreshScan(q: String): Boolean {
        // Normalised the same way as in `reply`, so the two functions agree on which text means
        // what.
        val s = q.lowercase().trim()
        // These are the same prefixes that `reply` sends to its subset and summary branches.
        // "summary" and "status" are left out on purpose, so those two answer from the existing
        // report. Bare "scan", any "rescan…", "scan x" and "check x" all return true.
        return s == "scan" || s.startsWith("rescan") || s.startsWith("scan ") || s.startsWith("check ")
    }

    /**
     * Branches are tested top to bottom and the first match returns, so their order decides the
     * meaning. For example, "scan mail" must reach the subset branch before the bare "scan"
     * summary is tested. If nothing matches, the input is tried as an app name before the fallback
     * text.
     */
    fun reply(input: String, r: ScanReport, simple: Boolean = false): BotReply {
        val q = input.lowercase().trim()

        // Only exact "help" or "?" matches here. Each `pick` line shows the technical wording when
        // `simple` is false and the plain wording when it is true, and `trimIndent` removes the
        // shared leading spaces of the raw string.
        if (q == "help" || q == "?") return BotReply("""
            scan: full check
            scan <app>, <app>: check just those apps
            clean <app>: clear one app's cache
            risky: apps to review
            ${pick(simple, "signatures / sigs: apps whose signing key changed or rotated", "sigs: apps whose ID badge changed")}
            ${pick(simple, "debug: debug-signed or debuggable apps", "debug: unfinished test-version apps")}
            ${pick(simple, "overlay: apps that can draw over others (granted vs requested)", "overlay: apps that can draw on top of others")}
            ${pick(simple, "sms: non-default apps with SMS permissions", "sms: apps that can read your texts")}
            ${pick(simple, "location: apps with background or unexpected precise location", "location: apps that can track where you are")}
            ${pick(simple, "hidden: apps with no launcher icon", "hidden: apps with no home-screen icon")}
            ${pick(simple, "sideload: apps not from a recognized app store", "sideload: apps not from an app store")}
            ${pick(simple, "accessibility: apps with an enabled accessibility service", "accessibility: apps that can see and control your screen")}
            ${pick(simple, "stalkerware: spy-app capability check", "stalkerware: possible spy apps")}
            network: proxy, VPN, DNS
            admins: device administrators
            explain <app>: why an app was flagged
            remove <app>: uninstall (you confirm)
            clean: free up storage
            settings <app>: open app info
            score: Security Score and what to fix
            certs: CA certificates and app signing keys
            report: share a plain-text report
        """.trimIndent())

        // Scan a subset: "scan X, Y" / "check X, Y & Z"
        if (q.startsWith("scan ") || q.startsWith("check ")) {
            // Everything after the first space is split on commas and ampersands. For example,
            // "check mail, notes & chat" gives the tokens "mail", "notes" and "chat". Empty tokens
            // are dropped and names that match no app are skipped. `distinct` stops an app from
            // being printed twice when two tokens resolve to it.
            val picked = q.substringAfter(' ').split(',', '&')
                .map { it.trim() }.filter { it.isNotEmpty() }
                .mapNotNull { token -> find(token, r) }
                .distinct()
            // Reached only when no token matched an installed app. Partial matches still print the
            // apps that were found.
            if (picked.isEmpty()) return BotReply("I couldn't find those apps. Use the Apps tab to pick them.")
            // Each app becomes its own block, with blocks separated by a blank line. An app with
            // no reasons still gets one "No red flags." bullet, so no block is left empty.
            val text = picked.joinToString("\n\n") { a ->
                val reasons = a.reasons(simple).ifEmpty { listOf("No red flags.") }
                "${a.label} · risk ${a.risk} (${a.severity})\n" + reasons.joinToString("\n") { "• $it" }
            }
            return BotReply(text)
        }

        // Clean one app's cache
        if (q.startsWith("clean ") || q.startsWith("clear ")) {
            // Needs text after the space. Bare "clean" fails this prefix test and falls through to
            // the storage branch further down.
            val app = find(q.substringAfter(' '), r)
                ?: return BotReply("I couldn't find that app.")
            // The bot cannot clear another app's cache itself, so the action only opens that app's
            // settings page and the text tells the user which buttons to tap.
            return BotReply(
                "Opening ${app.label}'s App info. Tap Storage, then Clear cache.",
                action = { ctx -> ctx.appSettings(app.packageName) },
            )
        }

        // "why <app>" works the same as "explain <app>". The bare-name fallback below also ends up
        // here.
        if (q.startsWith("explain ") || q.startsWith("why ")) {
            val app = find(q.substringAfter(' '), r)
                ?: return BotReply("I couldn't find that app. Try part of its name.")
            val text = buildString {
                append("${app.label} (${app.packageName})\n")
                append("Risk ${app.risk} · ${app.severity}\n")
                // Lists the general reasons first. SMS-specific notes follow only when there are
                // any, and the prefix adds the newline.
                append(app.reasons(simple).ifEmpty { listOf("No red flags.") }.joinToString("\n") { "• $it" })
                val smsNotes = app.smsReasons(simple)
                if (smsNotes.isNotEmpty()) append(smsNotes.joinToString("\n", prefix = "\n") { "• $it" })
                // The install time is formatted by `SecurityScanner.fmt`.
                append("\nInstalled ${SecurityScanner.fmt(app.installedAt)}")
            }
            return BotReply(text)
        }

        if (q.startsWith("remove ") || q.startsWith("uninstall ")) {
            val app = find(q.substringAfter(' '), r)
                ?: return BotReply("I couldn't find that app.")
            // Uninstalling is never done directly. The action only opens the system prompt, and
            // the user must confirm there.
            return BotReply(
                "Opening the uninstall prompt for ${app.label}. Android will ask you to confirm.",
                action = { ctx -> ctx.uninstall(app.packageName) },
            )
        }

        if (q.startsWith("settings ") || q.startsWith("info ")) {
            // "info <app>" works the same as "settings <app>", and both open the same app info
            // screen as the cache branch.
            val app = find(q.substringAfter(' '), r)
                ?: return BotReply("I couldn't find that app.")
            return BotReply(
                "Opening app info for ${app.label}.",
                action = { ctx -> ctx.appSettings(app.packageName) },
            )
        }

        // Core questions about the most recent scan
        if (q == "scan" || q.startsWith("rescan") || q == "summary" || q == "status") {
            // Depends on `Severity` being ordered. Only findings at WARN or above are listed, and
            // at most five of them.
            val flagged = r.findings.filter { it.severity >= Severity.WARN }
            // The counts come from the whole report, so "to review" can be larger than the number
            // of bullets shown.
            val text = "Score ${r.score}/100. ${r.apps.size} apps checked, " +
                "${r.flagged.size} to review, ${r.high} high risk.\n" +
                if (flagged.isEmpty()) "Nothing serious. You're in good shape."
                else flagged.take(5).joinToString("\n") { "• ${it.titleFor(simple)}" }
            return BotReply(text)
        }

        // Any input starting with "score" lands here, including "score?" and "scores".
        if (q == "score" || q.startsWith("score")) {
            // Only the first six fixable items are shown, in the order the report keeps them.
            val fixes = r.fixable.take(6)
            val text = "Security Score ${r.score}/100.\n" +
                if (fixes.isEmpty()) "Nothing to fix. Nice."
                else "Fix these first (tap Fix on the Home tab):\n" +
                    fixes.joinToString("\n") { "• ${it.titleFor(simple)}" }
            return BotReply(text)
        }

        // Catches "sig", "sigs" and "signatures" alike.
        if (q.startsWith("sig")) {
            val changed = r.certChanged
            val rotated = r.certRotated
            val text = buildString {
                // The header compares three counts: apps whose signer is tracked, apps whose
                // signer changed, and apps with an official v3 rotation.
                append(pick(simple, "Signing keys: ${r.signers.size} apps tracked, " +
                    "${changed.size} changed, ${rotated.size} officially rotated.\n",
                    "ID badges: ${r.signers.size} apps tracked, ${changed.size} changed, " +
                    "${rotated.size} renewed the official way.\n"))
                // Every changed signer is listed, with no limit, because these are the alarm
                // cases.
                changed.forEach {
                    // In technical mode each earlier SHA-256 digest is shortened by
                    // `CertAuditor.short` and the results are joined with commas.
                    append(pick(simple, "🚨 ${it.label}: signer changed (was ${it.previousSha256.joinToString { s -> CertAuditor.short(s) }}…)\n",
                        "🚨 ${it.label}: ID badge changed — it may not be the real app\n"))
                }
                // Rotations count as expected, so only eight are shown.
                rotated.take(8).forEach {
                    append(pick(simple, "✓ ${it.label}: v3 key rotation (OK)\n", "✓ ${it.label}: renewed officially (OK)\n"))
                }
                // The closing advice depends only on whether any signer changed. Rotations alone
                // still produce the "no changes" line.
                if (changed.isNotEmpty()) append(pick(simple, "Open Checks > Signatures to remove it or trust the new key.",
                    "Open Checks > ID badges to remove it, or tap \"I expected this\"."))
                else append(pick(simple, "No signer changes. 👍", "No badge changes. 👍"))
            }.trim()
            return BotReply(text)
        }

        if (q.startsWith("debug")) {
            // The empty and non-empty cases use separate wordings, and the list is capped at
            // twelve.
            val dbg = r.debugSigners
            val text = if (dbg.isEmpty()) pick(simple, "No debug-signed or debuggable apps. 👍",
                "No test-version apps. 👍")
            else pick(simple, "Debug builds (${dbg.size}):\n", "Test versions (${dbg.size}):\n") +
                dbg.take(12).joinToString("\n") {
                    "• ${it.label}: ${if (it.system) pick(simple, "system app, device build issue", "built-in app, phone software problem")
                        else pick(simple, listOfNotNull(if (it.debug) "debug-signed" else null,
                            if (it.testKey) "test key" else null,
                            if (it.debuggable) "debuggable" else null).joinToString(", "),
                            "unfinished test version")}"
                }
            return BotReply(text)
        }

        // "ca" has to be the whole query or be followed by a space, so "cache" does not match here
        // and reaches the storage branch instead.
        if (q.startsWith("cert") || q.contains("certificate") || q == "ca" || q.startsWith("ca ")) {
            val text = buildString {
                // The CA store line gives only a count for system CAs but names every
                // user-installed CA.
                append("CA store: ${r.ca.systemCount} system CAs, ${r.ca.userCas.size} user-installed.\n")
                r.ca.userCas.forEach {
                    append("⚠ ${it.name}${if (it.expired) " (expired)" else ""} — possible traffic interception\n")
                }
                // Counts the tracked signers that are marked verified.
                val verified = r.signers.count { it.verified }
                append("App signing: $verified Verified, ${r.certChanged.size} key change(s), " +
                    "${r.debugSigners.count { !it.system }} debug/test builds.\n")
                r.certChanged.forEach { append("🚨 ${it.label}: signing key changed\n") }
                // The Certs tab hint only appears when there is something to fix, either a user CA
                // or a changed key.
                if (r.ca.userCas.isNotEmpty() || r.certChanged.isNotEmpty())
                    append("Open the Certs tab and tap Clean for a guided fix.")
            }
            // Plain wording is produced by passing the finished technical text through
            // `Plain.simplify`, instead of giving each line two versions with `pick`.
            return BotReply((if (simple) Plain.simplify(text) else text).trim())
        }

        // Plain "spy…" queries other than "spyware" skip this branch and reach the
        // screen/notification branch below.
        if (q.startsWith("stalker") || q.startsWith("spyware")) {
            val hits = r.stalkerware
            // The technical empty message lists the capability mix that would count as a
            // stalkerware pattern.
            val text = if (hits.isEmpty()) {
                pick(simple, "No stalkerware pattern found. No app combines accessibility, device admin, notification access, SMS, background location and a hidden icon.",
                    "No possible spy apps found.")
            } else {
                // Every hit is listed with no limit. In plain mode each capability name is
                // simplified on its own. The closing warning notes that removing such an app can
                // alert the person who installed it.
                pick(simple, "Stalkerware patterns (${hits.size}):\n", "Possible spy apps (${hits.size}):\n") +
                    hits.joinToString("\n") { app ->
                        "• ${app.label} ${app.stalkerScore}/10: " +
                            app.stalkerCaps.joinToString(" + ") { cap -> if (simple) Plain.simplify(cap) else cap }
                    } +
                    "\nIf you didn't install these yourself, type remove <app>. If you think someone is monitoring you, plan removal from a safe place: removing it can alert the person who installed it."
            }
            return BotReply(text)
        }

        // Sorted by descending ordinal of `hiddenSeverity`, so later enum constants come first.
        // The note shows where the app came from instead of its risk.
        if (q.startsWith("hidden")) return list(pick(simple, "Apps with no launcher icon", "Apps hiding from your home screen"),
            r.hiddenApps.sortedByDescending { it.hiddenSeverity.ordinal }) {
                if (it.sideloaded) pick(simple, "sideloaded", "not from a store") else pick(simple, "from a store", "from a store")
            }

        // Matches "overlay" as a prefix, or the phrases "draw over" and "draw on top" anywhere in
        // the query.
        if (q.startsWith("overlay") || q.contains("draw over") || q.contains("draw on top")) {
            val hits = r.overlayApps
            // `overlayApps` holds every app that requested the permission, granted or not. The
            // header shows both counts. For example, two of five granted reads "2 granted / 5
            // requested".
            val text = if (hits.isEmpty()) {
                pick(simple, "No app requests SYSTEM_ALERT_WINDOW. 👍", "No app can draw on top of others. 👍")
            } else {
                // Up to fifteen apps are listed, and those with `overlaySeverity` at WARN or above
                // get a warning mark.
                pick(simple, "SYSTEM_ALERT_WINDOW (${hits.count { it.overlay }} granted / ${hits.size} requested):\n",
                    "Draw on top of other apps (${hits.count { it.overlay }} allowed / ${hits.size} asked):\n") +
                    hits.take(15).joinToString("\n") { a ->
                        "• ${a.label}: ${if (a.overlay) pick(simple, "granted", "allowed") else pick(simple, "requested only", "asked, not allowed")}" +
                            if (a.overlaySeverity >= Severity.WARN) " ⚠" else ""
                    } +
                    pick(simple, "\nOpen Checks > Overlay and tap Fix to revoke.", "\nOpen Checks > Draw on top and tap Fix to turn it off.")
            }
            return BotReply(text)
        }

        // Also catches queries starting with "text", such as "texts".
        if (q.startsWith("sms") || q.startsWith("text")) {
            // The empty message assumes `smsApps` excludes the default SMS app.
            val hits = r.smsApps
            val text = if (hits.isEmpty()) {
                pick(simple, "Only your default SMS app has SMS permissions. 👍",
                    "Only your texting app can read texts. 👍")
            } else {
                pick(simple, "Non-default apps with SMS permissions (${hits.size}):\n",
                    "Apps that can read or send texts (${hits.size}):\n") +
                    hits.take(12).joinToString("\n") { a ->
                        val perms = if (a.smsGranted.isNotEmpty()) "granted ${a.smsGranted.joinToString()}" else "requested only"
                        "• ${a.label}: ${pick(simple, perms, if (a.smsGranted.isNotEmpty()) "allowed" else "asked, not allowed")}" +
                            if (a.sideloaded) pick(simple, ", sideloaded", ", not from a store") else ""
                    } +
                    pick(simple, "\nOpen Checks > SMS and tap Fix.", "\nThey could read your login codes. Open Checks > Texts and tap Fix.")
            }
            return BotReply(text)
        }

        if (q.startsWith("loc") || q.contains("gps") || q.contains("tracking")) {
            // Apps below INFO severity are dropped, so routine location use is not listed.
            val hits = r.locationApps.filter { it.locationSeverity >= Severity.INFO }
            val text = if (hits.isEmpty()) {
                pick(simple, "No app has background or unexpected precise location. 👍",
                    "No app is tracking you without a reason. 👍")
            } else {
                pick(simple, "Location (${hits.size}):\n", "Apps that can track you (${hits.size}):\n") +
                    hits.take(12).joinToString("\n") { "• ${it.label}: ${it.locationReason(simple) ?: ""}" } +
                    pick(simple, "\nOpen Checks > Location and tap Fix (set to Only while using or Don't allow).",
                        "\nOpen Checks > Location, tap Fix, then pick \"Only while using\" or \"Don't allow\".")
            }
            return BotReply(text)
        }

        if (q.startsWith("side")) {
            // Uses the `list` helper, with the install source as the note instead of the risk
            // figure.
            return list(pick(simple, "Sideloaded apps", "Apps not from an app store"), r.sideloadedApps) {
                // An installer recorded as "unknown" falls back to the initiating installer before
                // being turned into a store name.
                InstallSource.storeName(
                    it.installer.takeIf { p -> p != "unknown" } ?: it.initiatingInstaller
                )
            }
        }

        if (q.startsWith("access") || q.startsWith("a11y")) {
            // Catches "access…" and "a11y" queries.
            val hits = r.accessibilityApps
            val text = if (hits.isEmpty()) {
                pick(simple, "No accessibility services are enabled. 👍",
                    "No app can see or control your screen. 👍")
            } else {
                pick(simple, "Accessibility ON (${hits.size}):\n", "Can see and control your screen (${hits.size}):\n") +
                    hits.joinToString("\n") { "• ${it.label}${if (it.sideloaded) pick(simple, " (sideloaded ⚠)", " (not from a store ⚠)") else ""}" } +
                    "\nTurn off any you don't recognize."
            }
            // The fix action is attached even when no service is enabled.
            return BotReply(text, action = { ctx -> ctx.openFix(Fix.ACCESSIBILITY) })
        }

        if (q.startsWith("report") || q.startsWith("export")) {
            // The action passes the whole report to `ReportExport.share`.
            return BotReply(
                "Opening the share sheet with a plain-text report. Nothing is sent unless you pick an app.",
                action = { ctx -> ReportExport.share(ctx, r) },
            )
        }

        if (q.startsWith("risky") || q.startsWith("flag")) {
            // Uses the report's own flagged list as it is, with the default "risk N" note.
            return list("Apps to review", r.flagged)
        }

        if (q.startsWith("admin")) {
            // Filters every scanned app by its device-admin flag.
            return list(pick(simple, "Device administrators", "Apps with phone-control access"),
                r.apps.filter { it.deviceAdmin })
        }

        if (q.startsWith("spy") || q.contains("screen") || q.contains("notification")) {
            // An app is listed if it has either an accessibility service or notification-listener
            // access.
            return list("Can read screen or notifications", r.apps.filter { it.accessibility || it.notificationListener })
        }

        // Matches "net" as a prefix, or "vpn", "proxy" or "dns" anywhere in the query.
        if (q.startsWith("net") || q.contains("vpn") || q.contains("proxy") || q.contains("dns")) {
            // Findings are picked by keywords in their raw `title`, not the simplified title. This
            // means matching works the same in both modes, while the printed text still follows
            // `simple`.
            val notes = r.findings.filter {
                it.title.contains("VPN") || it.title.contains("Proxy") ||
                it.title.contains("DNS") || it.title.contains("Network") || it.title.contains("Offline")
            }
            // If no finding matches, the joined string is empty and is replaced with the "normal"
            // message.
            return BotReply(notes.joinToString("\n") { "• ${it.titleFor(simple)}: ${it.detailFor(simple)}" }.ifEmpty { "Network looks normal." })
        }

        // Catches bare "clean" and any query that mentions storage or cache. "clean <app>" was
        // already handled further up.
        if (q.startsWith("clean") || q.contains("storage") || q.contains("cache")) {
            return BotReply(
                "Opening Device Care so you can clear junk and caches. Android only lets the system clear other apps' caches.",
                action = { ctx -> ctx.openStorageCleanup() },
            )
        }

        // Gives general advice only and reads nothing from the report.
        if (q.contains("virus") || q.contains("malware") || q.contains("hacked")) {
            return BotReply(
                "Signs to watch: apps you didn't install, battery or data spikes, pop-ups outside apps, " +
                "and anything with accessibility or admin access. Type risky to see what I'd check first."
            )
        }

        // Bare app name -> explain
        find(q, r)?.let { return reply("explain $q", r, simple) }

        // Reached only when no rule matched and the text did not resolve to any app.
        return BotReply("Not sure what you mean. Type help for commands.")
    }

    // --- helpers ---

    private fun find(name: String, r: ScanReport): AppAudit? {
        // An empty or all-space name returns null straight away. This matters because an empty
        // string is contained in every label and would otherwise match the first app.
        val n = name.trim()
        if (n.isEmpty()) return null
        // An exact match on package name or label, ignoring case, always wins over a partial one.
        return r.apps.firstOrNull {
            it.packageName.equals(n, true) || it.label.equals(n, true)
        } ?: r.apps.firstOrNull {
            // The partial pass lowercases label and package but not `n`. Callers in `reply` pass
            // lowercased text, so "chat" finds a label such as "Team Chat", and the first such app
            // in report order is returned.
            it.label.lowercase().contains(n) || it.packageName.lowercase().contains(n)
        }
    }

    /**
     * Shows at most twelve apps, while the header count is the full size of the list. Without a
     * note, each line shows "risk N". An empty list gives a one-line "none" message.
     */
    private fun list(title: String, apps: List<AppAudit>, note: ((AppAudit) -> String)? = null): BotReply {
        if (apps.isEmpty()) return BotReply("$title: none. 👍")
        val body = apps.take(12).joinToString("\n") { "• ${it.label} — ${note?.invoke(it) ?: "risk ${it.risk}"}" }
        return BotReply("$title (${apps.size}):\n$body\nType explain <app> for details.")
    }

    /**
     * Note the argument order: `simple` true returns the third argument, which holds the plain
     * wording.
     */
    private fun pick(simple: Boolean, standard: String, simpler: String) = if (simple) simpler else standard
}
