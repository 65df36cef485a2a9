/*
 * Robolectric tests of the splash screen's campaign handling. Each test answers the sale-event
 * endpoint through ShopApi with icon aliases and date ranges, then launches the splash through the
 * launcher intent. It then checks which launcher component the package manager enables, what
 * Session keeps, any toast, and the activity started next. Dates come from day, relative to the
 * real current time, so the ranges keep their meaning on any day.
 */
package com.galdevex.app

import android.content.ComponentName
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import android.content.pm.PackageManager.DONT_KILL_APP
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.galdevex.app.activities.MainActivity
import com.galdevex.app.activities.SplashActivity
import com.galdevex.app.utils.Constant
import com.galdevex.app.utils.Session
import com.galdevex.app.utils.isDateInRange
import com.google.gson.Gson
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(AppTestRunner::class)
class SplashTest {
    @get:Rule
    val api = ShopApi()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Formats today plus offset days as a two-digit day, an English month abbreviation and a
     * four-digit year. offset times a Long stays a Long.
     */
    private fun day(offset: Int) =
        SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(Date(System.currentTimeMillis() + offset * 86_400_000L))

    private fun component(name: String) = ComponentName(app, "com.galdevex.app.activities.$name")
    private fun state(name: String) = app.packageManager.getComponentEnabledSetting(component(name))
    /**
     * The launcher intent names whichever launcher component is enabled at the time, which is why
     * the first test's second launch comes in as the alias.
     */
    private fun launchFromLauncher(data: String? = null) = launch(SplashActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)!!.setData(data?.let { Uri.parse(it) }))

    /**
     * linkedMapOf keeps the aliases in the order given, which the first test relies on.
     */
    private fun campaign(vararg aliases: Pair<String, List<String>>) = api.answer(
        "api/v1/app/sale_event_splash", Gson().toJson(mapOf("response" to mapOf(
            "appSplashUrl" to api.server.url("/splash.gif").toString(), "allManifestAliases" to linkedMapOf(*aliases)))))

    @Test
    fun campaignForTodaySwitchesTheIconThenShowsItsGif() {
        // The GIF's actual bytes let Glide decode it into the GifDrawable asserted below.
        api.answers["splash.gif"] = MockResponse().setBody(Buffer().write(File("stubs/splash.gif").readBytes()))
        // Spring ended two days ago. NewYear (today to +3) and Cricket (-1 to +1) both hold today,
        // and the test expects NewYear, the earlier entry, with Cricket left in its default state.
        campaign(
            "SplashActivityAliasSpring" to listOf(day(-9), day(-2)),
            "SplashActivityAliasNewYear" to listOf(day(0), day(3)),
            "SplashActivityAliasCricket" to listOf(day(-1), day(1)))
        val first = launchFromLauncher()
        runUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("App Updated, Restart the App!", ShadowToast.getTextOfLatestToast())
        assertEquals("SplashActivityAliasNewYear", Session.appIconName)
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state("SplashActivity"))
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state("SplashActivityAliasNewYear"))
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, state("SplashActivityAliasCricket"))
        first.pause().stop().destroy()
        // Clearing the toast makes the assertNull below apply to the second launch only.
        ShadowToast.reset()

        val next = launchFromLauncher("https://shop.example/p/1")
        runUntil { next.get().findViewById<ImageView>(R.id.dynamicImageView).drawable != null }
        assertEquals(component("SplashActivityAliasNewYear"), next.get().componentName)
        val gif = next.get().findViewById<ImageView>(R.id.dynamicImageView)
        assertEquals(View.VISIBLE, gif.visibility)
        assertTrue(gif.drawable is GifDrawable)
        assertEquals(View.VISIBLE, next.get().findViewById<View>(R.id.skip_intro_button).visibility)
        assertNull(ShadowToast.getTextOfLatestToast())
        next.get().findViewById<View>(R.id.skip_intro_button).performClick()
        assertEquals("https://shop.example/p/1", shadowOf(next.get()).nextStartedActivity.getStringExtra(Constant.DEEP_LINK_URL))
        // nextStartedActivity takes the start off the queue, so null here means the skip click
        // started one activity only.
        assertNull(shadowOf(next.get()).nextStartedActivity)
    }

    @Test
    fun campaignOverBringsTheDefaultIconBackAndOpensTheShopOnce() {
        Session.isToastShown = 1L
        Session.appIconName = "SplashActivityAliasNewYear"
        // These lines set the device up as a phone still showing the New Year icon.
        app.packageManager.setComponentEnabledSetting(component("SplashActivity"), COMPONENT_ENABLED_STATE_DISABLED, DONT_KILL_APP)
        app.packageManager.setComponentEnabledSetting(component("SplashActivityAliasNewYear"), COMPONENT_ENABLED_STATE_ENABLED, DONT_KILL_APP)
        campaign("SplashActivityAliasNewYear" to listOf(day(-10), day(-1)))
        val splash = launchFromLauncher()
        runUntil { ShadowToast.getTextOfLatestToast() != null }
        // The campaign ended yesterday. Six seconds of app clock let the splash run its course
        // before the single start of MainActivity is checked.
        runApp(6000)
        assertEquals("App Updated, Restart the App!", ShadowToast.getTextOfLatestToast())
        assertEquals("SplashActivity", Session.appIconName)
        assertEquals(0L, Session.isToastShown)
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state("SplashActivity"))
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state("SplashActivityAliasNewYear"))
        assertEquals(MainActivity::class.java.name, shadowOf(splash.get()).nextStartedActivity.component!!.className)
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    @Test
    fun failedCallReappliesTheStoredIconAndOpensTheShopAfterOneSecond() {
        Session.appIconName = "SplashActivityAliasCricket"
        // No answer is set, so the endpoint gives 404. The stored Cricket alias is still expected
        // to be applied and SplashActivity disabled.
        val splash = launchFromLauncher("https://shop.example/p/2")
        runUntil { api.requests.isNotEmpty() }
        runApp(1200)
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state("SplashActivityAliasCricket"))
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state("SplashActivity"))
        val opened = shadowOf(splash.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("https://shop.example/p/2", opened.getStringExtra(Constant.DEEP_LINK_URL))
    }

    @Test
    fun answerAfterTheSplashEndedOpensTheShopNoSecondTime() {
        api.answers["api/v1/app/sale_event_splash"] = MockResponse().setResponseCode(404).setHeadersDelay(3, TimeUnit.SECONDS)
        val splash = launchFromLauncher()
        // runApp(5100) takes 102 passes of 10 ms real sleep, about one second. That is well short
        // of the three-second header delay, so MainActivity is opened by the clock and not by the
        // answer.
        runApp(5100)
        assertEquals(MainActivity::class.java.name, shadowOf(splash.get()).nextStartedActivity.component!!.className)
        // The wait lets the delayed 404 arrive, and the next runApp handles it.
        Thread.sleep(3000)
        runApp(1200)
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    @Test
    fun dateRangeHoldsItsFirstAndLastDay() {
        // Both ends are inclusive: today as first or last day holds, while yesterday as last day
        // or tomorrow as first day does not.
        assertTrue(isDateInRange(day(0), day(2)))
        assertTrue(isDateInRange(day(-2), day(0)))
        assertFalse(isDateInRange(day(-3), day(-1)))
        assertFalse(isDateInRange(day(1), day(3)))
        // A date in another format must yield false rather than an exception.
        assertFalse(isDateInRange("2026-12-01", day(3)))
    }
}
