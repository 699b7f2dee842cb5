package com.telteren.watchdog

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A bot reply. `action` is an optional callback run with a Context. */
data class BotReply(val text: String, val action: ((Context) -> Unit)? = null)

/** One chat line; `fromUser` puts it on the right. */
data class Msg(val fromUser: Boolean, val text: String)

/**
 * Answers one typed message. "simple on/off" and "update" are handled here; everything else goes
 * to [WatchdogBot] with a fresh scan, which is published to the screen for scan commands.
 */
suspend fun botReply(
    bot: WatchdogBot,
    msg: String,
    chat: MutableList<Msg>,
    ctx: Context,
    setReport: (ScanReport) -> Unit,
    setScanning: (Boolean) -> Unit,
    setSimple: (Boolean) -> Unit,
) {
    val q = msg.lowercase().trim()
    val reply = when {
        q.startsWith("simple") -> {
            val on = !q.contains("off")
            Prefs.setSimple(ctx, on)
            setSimple(on)
            BotReply(if (on) "Simple Mode on: plain words from now on." else "Simple Mode off: technical wording is back.")
        }
        q == "update" -> BotReply(
            "Opening the system update screen. Tap Check for updates; it needs Wi-Fi or mobile data and may ask for your PIN.",
            action = { it.openFix(Fix.SYSTEM_UPDATE) },
        )
        else -> {
            val fresh = bot.needsFreshScan(q)
            if (fresh) setScanning(true)
            val report = try {
                withContext(Dispatchers.Default) { SecurityScanner(ctx).scan() }
            } finally {
                if (fresh) setScanning(false)
            }
            if (fresh) setReport(report)
            bot.reply(msg, report, Prefs.simple(ctx))
        }
    }
    chat.add(Msg(false, reply.text))
    reply.action?.invoke(ctx)
}
