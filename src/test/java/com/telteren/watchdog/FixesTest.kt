/*
 * Drives the settings openers (openFix, openTrustedCredentials, openStorageCleanup) against a
 * package manager that resolves only the screens each test registers, and checks which intent each
 * one starts. Registrations build up within a test, so the later assertions show how the choice
 * changes once a higher-ranked screen becomes resolvable.
 */
package com.telteren.watchdog

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import com.telteren.watchdog.TestDevice.app
import com.telteren.watchdog.TestDevice.nextStarted
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FixesTest {
    @Before fun device() {
        TestDevice.reset()
        // With activity checking on, starting an intent that nothing resolves fails in
        // Robolectric, so a started intent shows the opener picked a screen that resolves.
        shadowOf(app).checkActivities(true)
    }

    private fun resolves(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "S${intent.hashCode()}" } })

    @Test fun theFirstScreenThatResolvesIsStartedInOrder() {
        resolves(Intent(Settings.ACTION_SECURITY_SETTINGS))
        resolves(Intent(Settings.ACTION_SETTINGS))
        app.openFix(Fix.LOCK_SCREEN)
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, nextStarted()!!.action)

        // Once the set-password screen resolves it beats security settings, so it ranks ahead of
        // it for LOCK_SCREEN.
        resolves(Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD))
        app.openFix(Fix.LOCK_SCREEN)
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, nextStarted()!!.action)

        app.openFix(Fix.OVERLAY, "com.x")
        assertEquals(Settings.ACTION_SETTINGS, nextStarted()!!.action)
        app.openTrustedCredentials()
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, nextStarted()!!.action)
    }

    @Test fun perAppFixesAndCleanupFallBackWithoutCrashing() {
        app.openFix(Fix.APP_DETAILS, "com.x")
        // Nothing resolves for the app-details screen, so no activity starts, and the call must
        // not throw.
        assertNull(nextStarted())
        resolves(Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS))
        app.openFix(Fix.APP_PERMISSIONS, "com.x")
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, nextStarted()!!.action)

        resolves(Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS))
        app.openStorageCleanup()
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, nextStarted()!!.action)
    }
}
