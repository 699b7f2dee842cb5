/*
 * Exercises the chat bot on a simulated device with a store app and a sideloaded app holding
 * READ_SMS. Each question goes through botReply with callbacks that record published reports,
 * scanning on/off flags and Simple Mode choices into lists the tests inspect. The tests cover the
 * help commands and chat on screen, as well as scans that publish reports. They also cover
 * commands that open system screens, app names that contain command words, and saved Simple Mode
 * wording.
 */
package com.telteren.watchdog

import android.content.Intent
import com.telteren.watchdog.TestDevice.app
import com.telteren.watchdog.TestDevice.nextStarted
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BotTest {
    private val bot = WatchdogBot()
    /**
     * botReply appends its answer here; ask reads the newest entry.
     */
    private val chat = mutableListOf<Msg>()
    /**
     * These lists record, in call order, every report, scanning flag and Simple Mode value
     * botReply hands to its callbacks.
     */
    private val published = mutableListOf<ScanReport>()
    private val scanning = mutableListOf<Boolean>()
    private val simple = mutableListOf<Boolean>()

    @Before fun device() {
        TestDevice.reset()
        TestDevice.install("com.example.notes", "Notes")
        TestDevice.install("com.shady.flash", "Flashlight", installer = "com.google.android.packageinstaller",
            granted = listOf(android.Manifest.permission.READ_SMS))
    }

    /**
     * Each call shares the same chat and recording lists, so state builds up across questions
     * within one test.
     */
    private fun ask(msg: String): String {
        runBlocking { botReply(bot, msg, chat, app, { published += it }, { scanning += it }, { simple += it }) }
        return chat.last().text
    }

    @Test fun everyHelpCommandAnswersFromARealScan() {
        val help = ask("help")
        listOf("scan <app>", "clean <app>", "risky", "sigs", "debug", "overlay", "sms", "location", "hidden", "sideload",
            "accessibility", "stalkerware", "network", "admins", "explain <app>", "remove <app>", "settings <app>",
            "score", "certs", "report").forEach { assertTrue(it, it in help) }
        // Answering help publishes no report.
        assertTrue(published.isEmpty())
        // The expected score comes from a direct scan of the same device, so the bot's figure must
        // match it.
        val score = SecurityScanner(app).scan().score
        assertTrue(ask("score").startsWith("Security Score $score/100."))
        assertTrue(ask("risky").contains("Flashlight — risk"))
        assertTrue(ask("sms").contains("• Flashlight: granted READ_SMS, sideloaded"))
        assertTrue(ask("sideload").contains("Flashlight — an APK file"))
        assertTrue(ask("certs").startsWith("CA store: "))
        assertTrue(ask("explain flash").let { it.startsWith("Flashlight (com.shady.flash)") && "Installed " in it })
        // A bare app name is answered like explain.
        assertTrue(ask("notes").startsWith("Notes (com.example.notes)"))
        listOf("debug", "overlay", "location", "hidden", "accessibility", "stalkerware", "network", "admins", "sigs")
            .forEach { assertTrue(it, !ask(it).startsWith("Not sure")) }
        assertEquals("Not sure what you mean. Type help for commands.", ask("xyzzy"))
        // Unknown and empty input both get the same fallback answer.
        assertEquals("Not sure what you mean. Type help for commands.", ask(""))
    }

    @Test fun chatOnScreenBringsInEveryReply() {
        TestDevice.launch()
        TestDevice.click("Bot")
        // Each pair is a message and text that must appear on screen after sending it. The last
        // help reply checks the plain wording turned on by the simple on just before it.
        listOf("score" to "Security Score", "help" to "scan: full check", "risky" to "Flashlight — risk",
            "sigs" to "Signing keys:", "sms" to "• Flashlight: granted", "certs" to "CA store: ",
            "explain flash" to "Flashlight (com.shady.flash)", "update" to "Opening the system update screen",
            "simple on" to "Simple Mode on", "help" to "sigs: apps whose ID badge changed").forEach { (msg, reply) ->
            TestDevice.type("Ask: why suspicious?", msg)
            TestDevice.click("Send")
            TestDevice.waitFor("the reply to $msg on screen") { TestDevice.texts().any { reply in it } }
        }
    }

    @Test fun scanCommandsPublishAFreshReportWhileShowingProgress() {
        val text = ask("scan flash, notes")
        assertTrue(text.startsWith("Flashlight · risk") && "Notes · risk 0" in text)
        // One scan reports scanning on, then off, and publishes a single report.
        assertEquals(listOf(true, false), scanning)
        assertEquals(1, published.size)
        // A bare scan covers the whole device and publishes a second report.
        assertTrue(ask("scan").startsWith("Score "))
        assertEquals(2, published.size)
        assertEquals("I couldn't find those apps. Use the Apps tab to pick them.", ask("scan nothing-like-this"))
    }

    @Test fun actionsOpenTheirScreens() {
        ask("remove flash")
        // remove opens the system uninstall screen for the matched package.
        nextStarted()!!.let { assertEquals(Intent.ACTION_DELETE, it.action); assertEquals("package:com.shady.flash", it.dataString) }
        ask("settings notes")
        assertEquals("package:com.example.notes", nextStarted()!!.dataString)
        ask("update")
        assertEquals("android.settings.SYSTEM_UPDATE_SETTINGS", nextStarted()!!.action)
        ask("report")
        // report opens a share chooser.
        assertEquals(Intent.ACTION_CHOOSER, nextStarted()!!.action)
    }

    @Test fun appNamesWithCommandWordsReachTheirApp() {
        // Its label holds command words, yet explain, remove and settings must each still reach
        // this package.
        TestDevice.install("com.acme.vpn", "Screen VPN")
        assertTrue(ask("explain screen vpn").startsWith("Screen VPN (com.acme.vpn)"))
        ask("remove screen vpn")
        assertEquals("package:com.acme.vpn", nextStarted()!!.dataString)
        ask("settings screen vpn")
        assertEquals("package:com.acme.vpn", nextStarted()!!.dataString)
    }

    @Test fun simpleModeSwitchIsSavedAndChangesTheWording() {
        assertTrue(ask("sigs").startsWith("Signing keys:"))
        ask("simple on")
        assertEquals(listOf(true), simple)
        // The switch is saved in Prefs, not only reported through the callback.
        assertTrue(Prefs.simple(app))
        assertTrue(ask("sigs").startsWith("ID badges:"))
        ask("simple off")
        assertEquals(false, Prefs.simple(app))
    }
}
