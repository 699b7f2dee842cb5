package com.telteren.watchdog

/** Pure scoring math for apps and the whole device. No Android deps. */
object RiskMath {
    /** Risk 6 or more is HIGH, 3 or more is worth a review (WARN). */
    fun riskLevel(risk: Int): Severity = when {
        risk >= 6 -> Severity.HIGH
        risk >= 3 -> Severity.WARN
        risk >= 1 -> Severity.INFO
        else -> Severity.OK
    }

    /** Weighted sum of an app's signals; the identity and debug signals weigh most. */
    fun appRisk(s: AppSignals): Int = listOf(
        s.sideloaded to 2, s.hidden to 2, s.deviceAdmin to 2, s.accessibility to 3,
        s.notificationListener to 2, s.vpn to 1, s.overlayGranted to 1, s.canInstallApps to 1,
        s.defaultSmsOrDialer to 1, s.smsGranted to 2, s.backgroundLocation to 1,
        s.fineLocationUnexpected to 1, s.micOrCallLog to 1, s.signerChanged to 5,
        s.debugSigned to 3, s.debuggable to 2, (s.riskyCount >= 4) to 1,
    ).sumOf { (on, w) -> if (on) w else 0 }

    /** The spy-app capabilities an app holds, in the order the reports name them. */
    fun stalkerCaps(s: AppSignals): List<String> = listOfNotNull(
        "accessibility".takeIf { s.accessibility },
        "device admin".takeIf { s.deviceAdmin },
        "notification access".takeIf { s.notificationListener },
        "SMS".takeIf { s.smsGranted || s.defaultSmsOrDialer },
        "background location".takeIf { s.backgroundLocation },
        "hidden icon".takeIf { s.hidden },
        "microphone or call log".takeIf { s.micOrCallLog },
    )

    /** 0..10: screen, admin and notification access weigh 2 each, the rest 1. */
    fun stalkerScore(s: AppSignals): Int = stalkerCaps(s).sumOf {
        if (it == "accessibility" || it == "device admin" || it == "notification access") 2 else 1
    }.coerceAtMost(10)

    /** A score of 4 or more is a pattern (WARN), 7 or more is HIGH. */
    fun stalkerLevel(score: Int): Severity = when {
        score >= 7 -> Severity.HIGH
        score >= 4 -> Severity.WARN
        score >= 1 -> Severity.INFO
        else -> Severity.OK
    }

    /** 100 less a penalty per finding; each category's penalty is capped, so many apps can't zero the score. */
    fun score(findings: List<Pair<Severity, Category>>): Int {
        val penalty = findings.groupBy({ it.second }, { it.first }).entries.sumOf { (cat, sevs) ->
            val sum = sevs.sumOf { when (it) { Severity.HIGH -> 20; Severity.WARN -> 8; Severity.INFO -> 2; Severity.OK -> 0 } }
            sum.coerceAtMost(if (cat == Category.DEVICE) 60 else 40)
        }
        return (100 - penalty).coerceIn(0, 100)
    }
}
