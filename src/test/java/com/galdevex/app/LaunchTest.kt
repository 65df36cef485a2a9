/*
 * Follows the launcher's own intent through the splash activity to the shop's main page.
 */
package com.galdevex.app

import android.content.Intent
import com.galdevex.app.activities.MainActivity
import com.galdevex.app.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class LaunchTest {
    @get:Rule
    val api = ShopApi()

    @Test
    fun launcherOpensSplashThenTheShopOnce() {
        val launch = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage("com.galdevex.app")!!
        assertEquals(Intent.ACTION_MAIN, launch.action)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Waits for the splash's first API request, then lets 6000 ms pass before checking what
        // the splash started.
        runUntil { api.requests.isNotEmpty() }
        runApp(6000)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // A second poll returns null, which shows that the splash started MainActivity only once.
        assertNull(shadowOf(splash).nextStartedActivity)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // MainActivity opened without extras loads the main page with utm_source.
        assertEquals("https://shop.example/?utm_source=android_app", shadowOf(main.webView).lastLoadedUrl)
    }
}
