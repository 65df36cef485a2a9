/*
 * Checks the app's push-message side on Robolectric: device registration against the recorded API,
 * topic subscription, token refresh, and how delivered data messages become notifications. The
 * ShopApi rule records every request and can serve set answers, so registrations reads the bodies
 * posted to the store path. Messages and tokens go in through FcmStandIn, and results are read
 * back from the notification manager's shadow. Where the assertions depend on it, a test first
 * lets the application's own start finish registering, then clears only the records it will check.
 */
package com.galdevex.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import com.galdevex.app.activities.MainActivity
import com.galdevex.app.host.FcmStandIn
import com.galdevex.app.utils.Constant
import com.galdevex.app.utils.Session
import okhttp3.mockwebserver.MockResponse
import io.paperdb.Paper
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(AppTestRunner::class)
class FirebaseTest {
    @get:Rule
    val api = ShopApi()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each read lists every notification posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Cloning the recorded body lets it be read again on every access, because readUtf8 empties
     * the Buffer it reads.
     */
    private val registrations get() = api.requests.filter { it.path == "/api/v1/app/store" }.map { it.body.clone().readUtf8() }

    @Before
    fun phone() {
        // This id is the device_id that the registration bodies below expect.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Calling onCreate again repeats the application's start in the same process, keeping whatever
     * the session already stored, and then lets 300 ms run.
     */
    private fun relaunch() {
        (app as Application).onCreate()
        runApp(300)
    }

    @Test
    fun launchRegistersTheDeviceOnceAndSubscribesToTheTopic() {
        runUntil { registrations.isNotEmpty() }
        assertEquals(listOf("""{"device_id":"a1b2c3","fcm_id":"fcm-token-1"}"""), registrations)
        assertEquals("fcm-token-1", Session.fcmToken)
        // The second start sends no new registration but subscribes to the topic again, so the
        // topic list holds two entries.
        relaunch()
        assertEquals(1, registrations.size)
        assertEquals(listOf("GaldevexAppSubscribers", "GaldevexAppSubscribers"), FcmStandIn.topics)
    }

    @Test
    fun launchWithoutTokenOrOfflineDoesNothing() {
        runUntil { registrations.isNotEmpty() }
        api.requests.clear()
        FcmStandIn.topics.clear()
        // Destroying the permanent book and clearing the server token leaves the first relaunch
        // with no token. The second relaunch has a token but no network, and neither relaunch may
        // register or subscribe.
        Paper.book("permanent").destroy()
        FcmStandIn.serverToken = null
        relaunch()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        FcmStandIn.serverToken = "fcm-token-2"
        relaunch()
        assertEquals(emptyList<String>(), registrations)
        assertEquals(emptyList<String>(), FcmStandIn.topics)
    }

    @Test
    fun newTokenIsRegisteredAndKeptButAnEmptyOneIsNot() {
        runUntil { registrations.isNotEmpty() }
        api.requests.clear()
        // An empty token is dropped: after 300 ms there is still no request.
        FcmStandIn.refreshToken("")
        runApp(300)
        assertEquals(emptyList<String>(), registrations)
        FcmStandIn.refreshToken("fcm-token-9")
        runUntil { registrations.isNotEmpty() }
        assertEquals(listOf("""{"device_id":"a1b2c3","fcm_id":"fcm-token-9"}"""), registrations)
        assertEquals("fcm-token-9", Session.fcmToken)
    }

    @Test
    fun dataMessageBecomesANotificationThatOpensItsUrl() {
        // The stored icon name picks the large icon, and the pixel at (0, 0) shows which bitmap
        // was used.
        Session.appIconName = "SplashActivityAliasCricket"
        FcmStandIn.deliver(mapOf("title" to "Sale", "body" to "Half price", "url" to "https://shop.example/sale"))
        val notification = notifications.single()
        assertEquals(Constant.NOTIF_CHANNEL_ID, notification.channelId)
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(Color.rgb(46, 125, 50), notification.getLargeIcon().bitmap.getPixel(0, 0))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("https://shop.example/sale", tap.getStringExtra(Constant.NOTIF_URL))
    }

    @Test
    fun unknownOrNoIconNameGivesTheAppIcon() {
        // An unknown alias and an empty name both end on the same fallback bitmap. The name is the
        // assertion message, so a failure shows which one broke.
        for (name in listOf("SplashActivityAliasSummerSale", "")) {
            Session.appIconName = name
            FcmStandIn.deliver(mapOf("title" to "t", "body" to "b", "url" to "https://shop.example/"))
            assertEquals(name, Color.rgb(21, 101, 192), notifications.last().getLargeIcon().bitmap.getPixel(0, 0))
        }
    }

    /** Serves a picture, the spring icon, and gives its address. */
    private fun picture(): String {
        // The mock server answers picture.png with the bytes of a drawable from the source tree,
        // read relative to the working directory.
        api.answers["picture.png"] = MockResponse().setBody(Buffer().write(File("src/main/res/drawable/app_icon_spring.png").readBytes()))
        return "http://127.0.0.1:${api.server.port}/picture.png"
    }

    @Test
    fun imageUrlIsShownAsTheBigPicture() {
        FcmStandIn.deliver(mapOf("title" to "t", "body" to "b", "url" to "https://shop.example/", "imageUrl" to picture()))
        val picture = notifications.single().extras.getParcelable<android.graphics.Bitmap>(Notification.EXTRA_PICTURE)!!
        assertEquals(Color.rgb(240, 98, 146), picture.getPixel(0, 0))
        // An image that doesn't load: the notification still goes out, without the picture.
        FcmStandIn.deliver(mapOf("title" to "No picture", "body" to "b", "url" to "https://shop.example/", "imageUrl" to "http://127.0.0.1:${api.server.port}/gone.png"))
        assertEquals("No picture", notifications.last().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun oreoPostsOnTheChannelAndOlderPhonesOpenTheLatestUrl() {
        val image = picture()
        // SDK_INT is a static field that every later test shares, so the old value is put back in
        // finally even when an assertion fails.
        val sdk = Build.VERSION.SDK_INT
        fun tapUrl() = shadowOf(notifications.last().contentIntent).savedIntent.getStringExtra(Constant.NOTIF_URL)
        try {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O)
            for (picture in listOf("", image)) {
                FcmStandIn.deliver(mapOf("title" to "t", "body" to "b", "url" to "https://shop.example/", "imageUrl" to picture))
                assertEquals(picture, Constant.NOTIF_CHANNEL_ID, notifications.last().channelId)
            }
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
            // On the older version, each delivery must tap through to its own URL, including the
            // third one, which also carries a picture.
            for ((url, picture) in listOf("https://shop.example/a" to "", "https://shop.example/b" to "", "https://shop.example/c" to image)) {
                FcmStandIn.deliver(mapOf("title" to "t", "body" to "b", "url" to url, "imageUrl" to picture))
                assertEquals(url, tapUrl())
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun nothingIsShownWithoutPermissionEmptyDataOrABadImageUrl() {
        // An empty map, an image URL that isn't a web address, and a denied notification
        // permission each end without any notification.
        FcmStandIn.deliver(emptyMap())
        FcmStandIn.deliver(mapOf("title" to "t", "imageUrl" to "not a web address"))
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        FcmStandIn.deliver(mapOf("title" to "t", "body" to "b", "url" to "https://shop.example/"))
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun notificationTapOpensItsShopUrlAfterTwoSecondsAndIgnoresOthers() {
        // A shop URL opens with both utm parameters, and a foreign host falls back to the main
        // page. Either way the main page stays until the two-second mark: it is still loaded at
        // 1900 ms and replaced by 2100 ms.
        for ((url, expected) in listOf(
            "https://shop.example/sale" to "https://shop.example/sale?utm_source=android_app&utm_medium=android_notification_click",
            "https://evil.example/sale" to "https://shop.example/?utm_source=android_app")) {
            val main = launch(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra(Constant.NOTIF_URL, url))
            runApp(1900)
            assertEquals("https://shop.example/?utm_source=android_app", shadowOf(main.get().webView).lastLoadedUrl)
            runApp(200)
            assertEquals(url, expected, shadowOf(main.get().webView).lastLoadedUrl)
        }
    }
}
