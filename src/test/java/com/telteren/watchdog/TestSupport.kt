package com.telteren.watchdog

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.telteren.watchdog.stubs.AndroidCAStoreProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Base64

/** The device's part in tests: installed apps, certificates, WorkManager, and reading the Compose screen. */
object TestDevice {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Fresh device state for one test: WorkManager, the CA store stand-in and a new signer store. */
    fun reset() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        AndroidCAStoreProvider.install()
        System.clearProperty(AndroidCAStoreProvider.USER_DIR)
        SignatureStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    fun certDer(name: String): ByteArray {
        val pem = TestDevice::class.java.getResource("/certs/$name.pem")!!.readText()
        return Base64.getMimeDecoder().decode(pem.substringAfter("-----BEGIN CERTIFICATE-----").substringBefore("-----END"))
    }

    /** Puts a test certificate into the stand-in store's user-CA folder. */
    fun addUserCa(dir: java.io.File, file: String, cert: String) =
        java.io.File(dir, "$file.pem").writeText(TestDevice::class.java.getResource("/certs/$cert.pem")!!.readText())

    /** Installs a package signed by the named test certificates (oldest first when [history] is given). */
    fun install(
        pkg: String, label: String = pkg.substringAfterLast('.'), installer: String? = "com.android.vending",
        granted: List<String> = emptyList(), requested: List<String> = granted, cert: String = "acme",
        history: List<String>? = null, flags: Int = 0, launcher: Boolean = true,
    ): PackageInfo {
        val pi = PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg; nonLocalizedLabel = label; this.flags = flags; uid = 10000 + pkg.hashCode().mod(5000)
            }
            requestedPermissions = requested.toTypedArray()
            requestedPermissionsFlags = requested.map { if (it in granted) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0 }.toIntArray()
            signingInfo = SigningInfo().also { si ->
                shadowOf(si).setSignatures(arrayOf(Signature(certDer(cert))))
                history?.let { h -> shadowOf(si).setPastSigningCertificates(h.map { Signature(certDer(it)) }.toTypedArray()) }
            }
            firstInstallTime = 1_700_000_000_000L
        }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(pi)
        pm.setInstallSourceInfo(pkg, installer, installer)
        if (launcher) {
            val c = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(c)
            pm.addIntentFilterForActivity(c, IntentFilter("android.intent.action.MAIN").apply { addCategory("android.intent.category.LAUNCHER") })
        }
        return pi
    }

    /** Lets Compose and the main looper run a few frames. */
    fun settle() {
        repeat(3) {
            Snapshot.sendApplyNotifications()
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Runs frames until [done] holds; background scans finish on their own threads meanwhile. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen: ${texts()}" }
            settle()
            Thread.sleep(10)
        }
        settle()
    }

    private fun roots(v: View): List<ViewRootForTest> =
        (if (v is ViewRootForTest) listOf(v) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())

    /** Every Compose node on screen, the dialogs' windows included. */
    fun nodes(): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        val wm = android.view.WindowManagerGlobal.getInstance()
        return wm.viewRootNames.mapNotNull { wm.getRootView(it) }.flatMap { roots(it) }
            .flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    fun textOf(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text } ?: "") +
            (n.config.getOrNull(SemanticsProperties.EditableText)?.text ?: "")

    fun texts(): List<String> = nodes().map { textOf(it) }.filter { it.isNotEmpty() }

    private fun visible(text: String) = texts().any { text in it }

    /** Whether [text] is on screen, scrolling the screen's lazy list through from the top if needed. */
    fun shows(text: String): Boolean {
        if (visible(text)) return true
        val list = { nodes().lastOrNull { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null } }
        list()?.config?.get(SemanticsActions.ScrollToIndex)?.action?.invoke(0) ?: return false
        settle()
        repeat(40) {
            if (visible(text)) return true
            val l = list() ?: return false
            if (l.config[SemanticsProperties.VerticalScrollAxisRange].let { it.value() >= it.maxValue() }) return false
            l.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 300f)
            settle()
        }
        return visible(text)
    }

    /** Taps the node showing [text] (or its clickable parent), exact matches and the top window first. */
    fun click(text: String) {
        check(shows(text)) { "no \"$text\" on screen: ${texts()}" }
        val all = nodes()
        val n = (all.lastOrNull { textOf(it) == text } ?: all.lastOrNull { text in textOf(it) })
            ?: error("no \"$text\" on screen: ${texts()}")
        var c: SemanticsNode? = n
        while (c != null && c.config.getOrNull(SemanticsActions.OnClick) == null) c = c.parent
        checkNotNull(c) { "\"$text\" is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types into the text field that shows [placeholder] (or holds it as its text). */
    fun type(placeholder: String, value: String) {
        fun under(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { under(it) }
        val n = nodes().first { f -> f.config.getOrNull(SemanticsActions.SetText) != null && under(f).any { placeholder in textOf(it) } }
        n.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(value))
        settle()
    }

    /** Launches MainActivity and waits for its first scan. */
    fun launch(): org.robolectric.android.controller.ActivityController<MainActivity> =
        org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().also {
            waitFor("the first scan") { shows("Security score") }
        }

    /** The activity goes to a settings screen and comes back. */
    fun returnTo(c: org.robolectric.android.controller.ActivityController<MainActivity>) {
        c.pause().stop().restart().start().resume()
        settle()
    }

    fun nextStarted(): android.content.Intent? = shadowOf(app).nextStartedActivity
}
