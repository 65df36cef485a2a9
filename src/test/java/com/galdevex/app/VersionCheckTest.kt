/*
 * Robolectric tests of MainActivity's store-version check. openShop answers the version endpoint
 * with a given version, launches MainActivity, waits until that request reaches the server and
 * gives the answer half a second of app clock. The tests then look for the update dialog and check
 * what its button does.
 */
package com.galdevex.app

import android.app.ActivityManager
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galdevex.app.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class VersionCheckTest {
    @get:Rule
    val api = ShopApi()
    private val app = RuntimeEnvironment.getApplication()

    private fun openShop(storeVersion: String): ActivityController<MainActivity> {
        api.answer("api/v1/app/version", """{"response":{"androidAppVersion":"$storeVersion"}}""")
        return launch(MainActivity::class.java, Intent(app, MainActivity::class.java)).also {
            // Recorded paths keep their leading slash, unlike the keys of answers.
            runUntil { api.requests.any { r -> r.path == "/api/v1/app/version" } }
            runApp(500)
        }
    }

    @Test
    fun newerStoreVersionAsksToUpdateAndOpensTheStore() {
        val main = openShop("1.0.1")
        runUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("New version available. Please update your app.", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // Because the dialog is not cancelable, back can't dismiss it.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runApp(100)
        assertEquals("market://details?id=com.galdevex.app", shadowOf(main.get()).nextStartedActivity.dataString)
        // The button is also expected to clear the app's user data, which Robolectric's
        // ActivityManager shadow records as a flag.
        assertTrue(shadowOf(app.getSystemService(ActivityManager::class.java)).isApplicationUserDataCleared)
    }

    @Test
    fun onlyANewerStoreVersionShowsTheDialog() {
        // Versions are compared part by part: "1.0" is the app's 1.0.0 and "1.1" is newer.
        for ((version, newer) in listOf("1.0.0" to false, "1.0.0-beta" to false, "1.0" to false, "1.1" to true)) {
            // Reset each round so that a dialog from an earlier version isn't counted.
            ShadowDialog.reset()
            val shop = openShop(version)
            // When no dialog is expected, openShop's half second is the only wait.
            if (newer) runUntil { ShadowDialog.getLatestDialog() != null }
            assertEquals(version, newer, ShadowDialog.getLatestDialog() != null)
            shop.pause().stop().destroy()
        }
    }
}
