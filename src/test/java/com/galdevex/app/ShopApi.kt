/*
 * A JUnit rule and helpers for Robolectric tests that run the app against a local MockWebServer.
 * before clears static app state, starts the server and only then points ApiHelper at it. The run
 * helpers advance the main looper's clock in small steps with short real sleeps between, because
 * server answers arrive on real threads while the app's timers follow Robolectric's clock.
 */
package com.galdevex.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.galdevex.app.api.ApiHelper
import com.galdevex.app.host.FcmStandIn
import com.galdevex.app.host.PlayStoreStandIn
import com.galdevex.app.utils.Session
import com.karumi.dexter.Dexter
import io.paperdb.Paper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The shop's API played on this machine for a test: answers each path from [answers] (404 when
 * absent) and records every request. ApiHelper is pointed at it through its base URL setting.
 * Each test that uses it starts as a freshly installed app.
 */
class ShopApi : ExternalResource() {
    val server = MockWebServer()
    val answers = mutableMapOf<String, MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    override fun before() {
        // Paper's books, Dexter's request and the stand-ins live in static state across tests:
        // each test starts as a freshly installed app.
        Paper.book("permanent").destroy()
        Session.destroySession()
        // Null is the receiver Field.set takes for a static field.
        Dexter::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        FcmStandIn.reset()
        PlayStoreStandIn.reset()
        // Animations follow the app's clock only, as the splash's timers do on a phone.
        ShadowChoreographer.setPaused(true)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Tests read this list while the server's threads append to it.
                requests += request
                // The key drops the leading slash, so a request for /api/v1/app/version finds
                // answers["api/v1/app/version"]. Cloning lets one entry serve many requests.
                return answers[request.path!!.substringAfter('/')]?.clone() ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // This is set after start, since the URL carries the port the server picked.
        System.setProperty(ApiHelper.BASE_URL_SETTING, server.url("/").toString())
    }

    override fun after() = server.shutdown()

    fun answer(path: String, body: String) {
        answers[path] = MockResponse().setBody(body)
    }
}

/** Lets the app run for [millis] of its clock, giving the network real time to answer. */
fun runApp(millis: Long) {
    var left = millis
    // Each pass sleeps 10 ms of real time, then advances at most 50 ms of app clock, so
    // runApp(120) advances 50, 50 and 20 ms. The closing idle runs what is already due.
    while (left > 0) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(50L, left)))
        left -= 50
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the app a frame (16 ms of its clock) at a time until [done] holds or 10 s have passed. */
fun runUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        if (done()) return
        Thread.sleep(10)
    }
}

/** Starts an activity as Android does; Robolectric's own enabling of its class is undone. */
fun <T : Activity> launch(type: Class<T>, intent: Intent): ActivityController<T> {
    val app = RuntimeEnvironment.getApplication()
    val component = ComponentName(app, type)
    // The setting is read before buildActivity enables the component and written back after it, so
    // alias tests see the app's own choice.
    val state = app.packageManager.getComponentEnabledSetting(component)
    val controller = Robolectric.buildActivity(type, intent)
    app.packageManager.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP)
    return controller.setup()
}
