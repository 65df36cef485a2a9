/*
 * Drives MainActivity's WebView from outside on Robolectric. Each test opens the activity and then
 * calls the WebViewClient or WebChromeClient that the activity installed, as the WebView itself
 * would. It checks loads, visible views and started activities. The shadows record what the
 * WebView was asked to do, so tests read lastLoadedUrl and the back and reload counts instead of
 * rendering pages. Timed behaviour is checked by running the clock just short of or past a delay.
 * Permissions, updates and reviews are answered through Dexter's dialog activity and
 * PlayStoreStandIn.
 */
package com.galdevex.app

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galdevex.app.activities.MainActivity
import com.galdevex.app.host.PlayStoreStandIn
import com.galdevex.app.utils.Constant
import com.galdevex.app.utils.JavaScriptInterface
import com.galdevex.app.utils.Session
import com.galdevex.app.utils.requestMultiplePermissions
import com.google.android.play.core.install.model.AppUpdateType
import com.karumi.dexter.DexterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream

@RunWith(AppTestRunner::class)
class MainActivityTest {
    @get:Rule
    val api = ShopApi()
    private val app = RuntimeEnvironment.getApplication()
    private val mainPage = "https://shop.example/?utm_source=android_app"

    /**
     * Every test opens the activity through here, so a plain intent carries no deep link and no
     * notification URL.
     */
    private fun open(intent: Intent = Intent(app, MainActivity::class.java)) = launch(MainActivity::class.java, intent)
    private fun MainActivity.web() = shadowOf(webView)
    private fun MainActivity.client() = web().webViewClient
    private fun MainActivity.chrome() = web().webChromeClient
    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * A minimal WebResourceRequest: only the URL and the main-frame flag vary, and the rest is
     * fixed to a GET made with a user gesture.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun shopLinksGetTheUtmSourceAndOtherLinksOpenOutsideTheApp() {
        val main = open().get()
        assertEquals(mainPage, main.web().lastLoadedUrl)
        // utm_source is appended after ? when the link has no query and after & when it has one,
        // so the search keeps q=tv first.
        for ((link, loaded) in listOf(
            "https://shop.example/cart" to "https://shop.example/cart?utm_source=android_app",
            "https://shop.example/search?q=tv" to "https://shop.example/search?q=tv&utm_source=android_app")) {
            assertTrue(main.client().shouldOverrideUrlLoading(main.webView, request(link)))
            assertEquals(loaded, main.web().lastLoadedUrl)
        }
        // A subframe request returns false, so the WebView loads it without the app stepping in.
        assertFalse(main.client().shouldOverrideUrlLoading(main.webView, request("https://shop.example/frame", false)))
        // Another site goes to the browser and a phone number to the dialer; the WebView stays on the shop.
        for ((link, action) in listOf("https://other.example/page" to Intent.ACTION_VIEW, "tel:+15550100" to Intent.ACTION_DIAL)) {
            assertTrue(main.client().shouldOverrideUrlLoading(main.webView, request(link)))
            // nextStartedActivity also removes the intent it returns, so each pass of the loop
            // sees only its own link.
            val opened = shadowOf(main).nextStartedActivity
            assertEquals(action, opened.action)
            assertEquals(link, opened.dataString)
            assertEquals("https://shop.example/search?q=tv&utm_source=android_app", main.web().lastLoadedUrl)
        }
    }

    @Test
    fun mainPageHidesTheTopBarAndLoadingEndsTheAnimation() {
        val main = open().get()
        assertTrue(main.visible(R.id.animationView))
        // Full progress ends the loading animation. The second activity shows that onPageFinished
        // on the main page ends it too, with no progress call at all.
        main.chrome().onProgressChanged(main.webView, 100)
        assertFalse(main.visible(R.id.animationView))
        // The top bar shows on any page except the main page and hides again when the main page
        // finishes.
        main.client().onPageFinished(main.webView, "https://shop.example/cart?utm_source=android_app")
        assertTrue(main.visible(R.id.topView))
        main.client().onPageFinished(main.webView, mainPage)
        assertFalse(main.visible(R.id.topView))
        val other = open().get()
        other.client().onPageFinished(other.webView, mainPage)
        assertFalse(other.visible(R.id.animationView))
    }

    @Test
    fun backGoesBackInTheWebViewThenAsksBeforeExit() {
        val main = open().get()
        main.web().setCanGoBack(true)
        // The screen's back button and the system back both go back while there is history, hence
        // two goBack calls.
        main.findViewById<View>(R.id.btnBack).performClick()
        main.onBackPressed()
        assertEquals(2, main.web().goBackInvocations)
        main.web().setCanGoBack(false)
        // With no history left, back asks instead of leaving, and the activity only finishes once
        // the positive button is pressed and 100 ms have run.
        main.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Are you sure you want to exit?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        assertFalse(main.isFinishing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runApp(100)
        assertTrue(main.isFinishing)
    }

    @Test
    fun offlineOrAFailedLoadShowsTheErrorViewAndOnlineReloads() {
        val controller = open()
        val main = controller.get()
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The current network info is saved so that it can be put back to act out coming online
        // again.
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        network.setActiveNetworkInfo(null)
        // Pausing and resuming makes the activity check the network again. Offline, it shows the
        // connection message rather than the generic one.
        controller.pause().resume()
        assertTrue(main.visible(R.id.errorView))
        assertFalse(main.visible(R.id.webView))
        assertTrue(main.visible(R.id.tvPleaseCheckYourInternetConnection))
        assertFalse(main.visible(R.id.tvSomethingWentWrong))
        network.setActiveNetworkInfo(online)
        // Back online, the same pause and resume reload the WebView exactly once.
        controller.pause().resume()
        assertEquals(1, main.web().reloadInvocations)

        // A new page start clears the error view, and a main-frame load error then brings it back
        // in place of the WebView.
        main.client().onPageStarted(main.webView, mainPage, null)
        assertFalse(main.visible(R.id.errorView))
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        main.client().onReceivedError(main.webView, request(mainPage), error)
        assertTrue(main.visible(R.id.errorView))
        assertFalse(main.visible(R.id.webView))
    }

    @Test
    fun outsideLinksOpenTheirShopPageAfterTwoSecondsAndOthersAreIgnored() {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/p/7"), app, MainActivity::class.java)
        // Three activities wait side by side: one opened from a shop link, one from the splash's
        // deep-link extra, and one from a foreign link that must be ignored.
        val fromView = open(view)
        val fromSplash = open(Intent(app, MainActivity::class.java).putExtra(Constant.DEEP_LINK_URL, "https://shop.example/p/8"))
        val foreign = open(Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/p/9"), app, MainActivity::class.java))
        // At 1900 ms every activity still shows the main page. By 2100 ms the two shop links have
        // loaded with utm_source added, while the foreign one never moves.
        runApp(1900)
        assertEquals(mainPage, fromView.get().web().lastLoadedUrl)
        runApp(200)
        assertEquals("https://shop.example/p/7?utm_source=android_app", fromView.get().web().lastLoadedUrl)
        assertEquals("https://shop.example/p/8?utm_source=android_app", fromSplash.get().web().lastLoadedUrl)
        assertEquals(mainPage, foreign.get().web().lastLoadedUrl)
        // A link that reaches a running activity as a new intent gets the same two-second delay,
        // and its http scheme is kept as given.
        fromView.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example/p/10")))
        runApp(2100)
        assertEquals("http://shop.example/p/10?utm_source=android_app", fromView.get().web().lastLoadedUrl)
    }

    @Test
    fun javascriptBridgeAnswersTokenAndDeviceId() {
        Session.fcmToken = "fcm-token-7"
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "d3v1c3")
        val bridge = open().get().web().getJavascriptInterface("Android") as JavaScriptInterface
        // The bridge joins the stored FCM token and the ANDROID_ID with a comma.
        assertEquals("fcm-token-7,d3v1c3", bridge.initializeTokenDeviceID())
    }

    @Test
    fun permissionsAreAskedOnceAndPageRequestsGrantedToTheShopOnly() {
        // The phone's permission dialog, opened for what the app asks: the user gives the answer.
        fun dialogAnswers(asked: Intent, answer: Int): List<String> {
            // dialogAnswers checks that the intent went to Dexter's dialog activity, replays it
            // there, answers the one request it made, and returns the permissions that were asked.
            assertEquals(DexterActivity::class.java.name, asked.component!!.className)
            val dialog = Robolectric.buildActivity(DexterActivity::class.java, asked).setup().get()
            runApp(100)
            val question = shadowOf(dialog).lastRequestedPermission
            dialog.onRequestPermissionsResult(question.requestCode, question.requestedPermissions, intArrayOf(answer))
            runApp(100)
            return question.requestedPermissions.toList()
        }
        val main = open().get()
        // The first main-page finish asks for notification permission; the second asks nothing, as
        // the null next activity shows.
        main.client().onPageFinished(main.webView, mainPage)
        runApp(100)
        val asked = shadowOf(app).nextStartedActivity
        main.client().onPageFinished(main.webView, mainPage)
        runApp(100)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), dialogAnswers(asked, PackageManager.PERMISSION_DENIED))

        // Asked before and refused: the system dialog still asks, and the page reloads after the answer.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        val voice = "https://shop.example/voice-search?utm_source=android_app"
        // The voice-search page asks for the microphone, again only once across two finishes, and
        // the grant reloads the WebView once.
        main.client().onPageFinished(main.webView, voice)
        runApp(100)
        main.client().onPageFinished(main.webView, voice)
        runApp(100)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), dialogAnswers(shadowOf(app).nextStartedActivity, PackageManager.PERMISSION_GRANTED))
        assertEquals(1, main.web().reloadInvocations)
        val reported = mutableListOf<Boolean>()
        // requestMultiplePermissions hands its callback false when the user denies.
        main.requestMultiplePermissions(listOf(Manifest.permission.CAMERA)) { reported += it }
        runApp(100)
        dialogAnswers(shadowOf(app).nextStartedActivity, PackageManager.PERMISSION_DENIED)
        assertEquals(listOf(false), reported)

        // A page's own camera request is granted for the shop's origin and denied for any other;
        // which of grant or deny ran shows the answer.
        for ((origin, granted) in listOf("https://shop.example/" to true, "https://evil.example/" to false)) {
            var answer: Boolean? = null
            main.chrome().onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
                override fun grant(resources: Array<String>) { answer = true }
                override fun deny() { answer = false }
            })
            assertEquals(origin, granted, answer)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes files as a phone does, failing on what isn't an image
    fun fileInputGetsThePickedImageAsA512PxJpegOrNull() {
        val main = open().get()
        val answers = mutableListOf<Pair<String, Array<Uri>?>>()
        // Each chooser answer is recorded with the label of the input that asked, so the order of
        // answers can be checked.
        fun choose(input: String) = main.chrome().onShowFileChooser(main.webView, ValueCallback { answers += input to it }, null)
        choose("photo")
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals("image/*", picker.intent.type)
        val picked = File(app.filesDir, "picked.png")
        // A 1024x768 picture comes back at 512x384: the 1024 side comes down to 512 and the 768
        // side scales with it to 384.
        FileOutputStream(picked).use { Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val sent = File(answers.single().second!!.single().path!!)
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(sent.path, size)
        assertEquals(listOf(512, 384), listOf(size.outWidth, size.outHeight))
        // FF D8 is the JPEG start-of-image marker, so the sent file is a JPEG even though a PNG
        // was picked.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), sent.readBytes().take(2))

        // A picked file that isn't an image is answered with null.
        choose("text")
        val text = File(app.filesDir, "notes.txt").apply { writeText("not an image") }
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(text)))
        assertEquals("text" to null, answers.last())

        choose("first")
        choose("second")
        // Two choosers opened before any result are both answered by one cancel, each with null
        // and in the order they were opened.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("first", "second"), answers.drop(2).map { it.first })
        assertEquals(listOf(null, null), answers.drop(2).map { it.second })
    }

    @Test
    fun flexibleUpdateStartsAndTheDownloadedOneInstallsFromTheSnackbar() {
        // PlayStoreStandIn.updates is set to Play Core's FakeAppUpdateManager before the activity
        // opens, so the test can act out the user and the download itself.
        PlayStoreStandIn.updates = com.google.android.play.core.appupdate.testing.FakeAppUpdateManager(app)
        val updates = PlayStoreStandIn.updates!!
        updates.setUpdateAvailable(2, AppUpdateType.FLEXIBLE)
        val main = open().get()
        runApp(100)
        // With a flexible update to version 2 available, the activity starts it at once and the
        // confirmation dialog appears.
        assertTrue(updates.isConfirmationDialogVisible)
        updates.userAcceptsUpdate()
        updates.downloadStarts()
        updates.downloadCompletes()
        // Once the download completes and the clock has run on, the snackbar offers INSTALL, and
        // tapping it starts the install.
        runApp(10_100)
        val bar = main.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("Update downloaded", bar.text)
        val install = main.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_action)
        assertEquals("INSTALL", install.text.toString())
        install.performClick()
        runApp(100)
        assertTrue(updates.isInstallSplashScreenVisible)
    }

    @Test
    fun completedOrderPageAsksForAReview() {
        val main = open().get()
        // Only the completed-order page launches the review flow; a cart page leaves the count at
        // 0.
        main.client().onPageFinished(main.webView, "https://shop.example/cart?utm_source=android_app")
        runApp(100)
        assertEquals(0, PlayStoreStandIn.reviewsLaunched)
        main.client().onPageFinished(main.webView, "https://shop.example/orders/completed/42?utm_source=android_app")
        runApp(100)
        assertEquals(1, PlayStoreStandIn.reviewsLaunched)
    }
}
