/*
 * Runs a single website inside a full-screen WebView and connects it to the phone. Page links,
 * deep links and push taps all go through isAppUrl and getAppendedUrl: pages on the app's domain
 * load inside the WebView with a tracking parameter, other links open in outside apps.
 * WebViewClient and WebChromeClient callbacks show or hide the error view and the loading
 * animation, ask for permissions on certain pages, and pass file picks back through
 * onActivityResult. Lifecycle callbacks handle the rest. onResume checks the store version, polls
 * Play in-app updates on a Handler loop while the screen is visible, and retries a page that
 * failed.
 */
package com.galdevex.app.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.gson.Gson
import com.galdevex.app.R
import com.galdevex.app.api.ApiHelper
import com.galdevex.app.api.AppVersionData
import com.galdevex.app.utils.Constant
import com.galdevex.app.utils.JavaScriptInterface
import com.galdevex.app.utils.Session
import com.galdevex.app.utils.Storage
import com.galdevex.app.utils.clearAppData
import com.galdevex.app.utils.isInternetConnected
import com.galdevex.app.utils.requestMultiplePermissions

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Views are bound in init, and every later step reads them, so onCreate must run init first.
 */
class MainActivity : AppCompatActivity() {

    lateinit var webView: WebView
    private lateinit var errorView: RelativeLayout
    private lateinit var tvSomethingWentWrong: TextView
    private lateinit var tvPleaseCheckYourInternetConnection: TextView
    private lateinit var btnBack: ImageView
    private lateinit var topView: RelativeLayout
    private lateinit var animationView: LottieAnimationView

    /**
     * utmSource and sourceValue make up the pair "utm_source=android_app", which getAppendedUrl
     * adds to every URL on the app's domain.
     */
    private val utmSource = "utm_source"
    private val sourceValue = "android_app"
    /**
     * An empty value means no usable store version has arrived yet, so checkAppVersion keeps
     * calling the API until one does.
     */
    private var playStoreVersion = ""
    private val webUrl = "https://shop.example/"
    private val domain = "shop.example"
    /**
     * mainPage is exactly what getAppendedUrl(webUrl) returns, because webUrl has no query.
     * onPageFinished compares against it with ==, so the start page with any extra parameter keeps
     * the top view visible.
     */
    private val mainPage = "$webUrl?$utmSource=$sourceValue"
    /**
     * onPageFinished compares this only after getAppendedUrl, so it matches the voice search page
     * with the single tracking parameter and nothing else.
     */
    private var voiceSearchUrl = "https://shop.example/voice-search"
    /**
     * startFlexibleUpdate and checkUpdateStatus both reassign this field. The snackbar's INSTALL
     * action uses whichever instance is stored at the moment it is tapped.
     */
    private lateinit var appUpdateManager: AppUpdateManager
    private var webViewState: Bundle? = null
    /**
     * The two request codes, 100 and 101, let onActivityResult tell a picker result apart from an
     * update flow result.
     */
    private val fileChooserRequestCode = 100
    private val UPDATE_REQUEST_CODE = 101
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The runnable reschedules itself after each check. onResume posts it, and onPause and
     * onDestroy remove it, so polling only runs while the screen is visible and each resume starts
     * a single chain.
     */
    private val checkUpdateRunnable = object : Runnable {
        override fun run() {
            checkUpdateStatus()
            handler.postDelayed(this, 10000) // Check every 10 sec
        }
    }
    /**
     * Holds the page's pending file request between onShowFileChooser and onActivityResult.
     * WebView expects exactly one answer per request, so the field is cleared after each answer.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        init()
        initializations()
        appUpdateManager = AppUpdateManagerFactory.create(this)
        clickEvents()
        // Handles a view intent that launched the activity. Intents that arrive while the activity
        // is running go through onNewIntent.
        handleIntent(intent)
        startFlexibleUpdate()
    }

    private fun init() {
        webView = findViewById(R.id.webView)
        errorView = findViewById(R.id.errorView)
        tvSomethingWentWrong = findViewById(R.id.tvSomethingWentWrong)
        tvPleaseCheckYourInternetConnection = findViewById(R.id.tvPleaseCheckYourInternetConnection)
        btnBack = findViewById(R.id.btnBack)
        topView = findViewById(R.id.topView)
        animationView = findViewById(R.id.animationView)
    }

    override fun onResume() {
        super.onResume()
        if (this.isInternetConnected()) {
            checkAppVersion()
            handler.post(checkUpdateRunnable)
            // The WebView is GONE only after an error callback or the offline branch hid it.
            // Reloading retries the page, and onPageStarted makes the WebView visible again.
            if (webView.visibility == View.GONE) {
                webView.reload()
            }
        } else {
            // Offline, the error view shows the connection message in place of the generic one. No
            // version check or update polling starts.
            webView.visibility = View.GONE
            errorView.visibility = View.VISIBLE
            tvSomethingWentWrong.visibility = View.GONE
            tvPleaseCheckYourInternetConnection.visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(checkUpdateRunnable)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the WebView's back/forward list into the bundle so it survives recreation.
        webView.saveState(outState)  // Save WebView state
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webViewState = savedInstanceState  // Store state for later use
    }

    private fun clickEvents() {
        // Only steps back through WebView history. Unlike onBackPressed, it never offers to exit.
        btnBack.setOnClickListener {
            if (webView.canGoBack()) {
                webView.goBack()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initializations() {
        // Both only post loads delayed by two seconds, so they fire after the start-page load
        // below and replace it.
        checkForPushIntent()
        checkForWebBrowsingIntent()
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        webView.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = true
            cacheMode = WebSettings.LOAD_DEFAULT
            javaScriptCanOpenWindowsAutomatically = true
            loadWithOverviewMode = true
            useWideViewPort = true
            savePassword = true
            domStorageEnabled = true
            allowContentAccess = true
        }
        webView.setLayerType(View.LAYER_TYPE_NONE, null)
        CookieManager.getInstance().setAcceptCookie(true)
        // The first load uses the tagged start URL, which equals mainPage.
        webView.loadUrl(getAppendedUrl(webUrl))
        // Page scripts reach JavaScriptInterface under the global name "Android".
        webView.addJavascriptInterface(JavaScriptInterface(this), "Android")
        setupWebViewClient()
        setupWebChromeClient()
    }

    /**
     * Asks Play for review info, then launches the review flow with it. Play decides whether a
     * dialog actually appears.
     */
    private fun inAppReview() {
        val reviewManager = ReviewManagerFactory.create(this)
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                val flow = reviewManager.launchReviewFlow(this, reviewInfo)
                flow.addOnCompleteListener {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                }
            } else {
                // There was some problem, continue regardless of the result.
                Log.d("Rating Error: ", task.exception.toString())
            }
        }
    }

    private fun startFlexibleUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        // Starts the flow only when an update is available and flexible updates are allowed. The
        // result comes back to onActivityResult under UPDATE_REQUEST_CODE.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                // Only start the flow when a flexible update is allowed
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.FLEXIBLE,
                            this, // Activity
                            UPDATE_REQUEST_CODE
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        // The update flow could not be started; ignored
                    }
                }
            }
        }
    }

    /**
     * Runs every ten seconds from checkUpdateStatus's runnable. Once a flexible update has
     * finished downloading, it offers an indefinite snackbar whose action installs it.
     */
    private fun checkUpdateStatus() {
        appUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                // Show a snackbar asking the user to install the downloaded update
                Snackbar.make(
                    findViewById(R.id.webView),
                    "Update downloaded",
                    Snackbar.LENGTH_INDEFINITE
                )
                    .setActionTextColor(getColor(R.color.primary_blue))
                    .setAction("INSTALL") {
                        appUpdateManager.completeUpdate() // Restart the app to install
                    }
                    .show()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(checkUpdateRunnable)
    }

    private fun setupWebViewClient() {
        webView.webViewClient = object : WebViewClient() {
            // Any page start clears an earlier error state by showing the WebView again.
            override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
                webView.visibility = View.VISIBLE
                errorView.visibility = View.GONE
                // A tel: URL that reaches the WebView is stopped, and history steps back to the
                // page the user was on.
                if (url.contains("tel:")) {
                    webView.stopLoading()
                    webView.goBack()
                }
            }

            override fun onPageFinished(view: WebView?, url: String) {
                // Matching any URL that contains this path means the review request runs on each
                // finished completed-order page.
                if (url.contains("orders/completed")) {
                    inAppReview()
                }

                if (url == mainPage) {
                    topView.visibility = View.GONE
                }

                // Runs once per Session flag, on the first finished page. Notification permission
                // is a runtime permission only from API 33, so older versions skip the request.
                if (Session.isFirstLaunch == true) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        this@MainActivity.requestMultiplePermissions(
                            listOf(
                                Manifest.permission.POST_NOTIFICATIONS
                            )
                        ) {}
                    }
                    Session.isFirstLaunch = false
                }

                // The microphone is requested only the first time the voice search page finishes.
                // The reload after the permission callback lets the page retry audio access with
                // the new grant.
                if (url == getAppendedUrl(voiceSearchUrl) && Session.isVoiceSearchLoaded == false) {
                    this@MainActivity.requestMultiplePermissions(
                        listOf(
                            Manifest.permission.RECORD_AUDIO
                        )
                    ) { webView.reload() }
                    Session.isVoiceSearchLoaded = true
                }

                // Every finished page hides the animation, even if onProgressChanged already did.
                hideAnimationView()
                Log.d("Machete--PageFinished", "${url}")
            }


            @Deprecated("Deprecated in Java")
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // Shows the error view in place of the page. On newer Android versions, the
                // framework's default newer overload forwards main-frame errors here.
                super.onReceivedError(view, errorCode, description, failingUrl)
                hideAnimationView()
                webView.visibility = View.GONE
                errorView.visibility = View.VISIBLE
            }

            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?
            ) {
                // Calling super keeps that forwarding. This overload itself only hides the
                // animation, so subresource errors leave the page visible.
                super.onReceivedError(view, request, error)
                hideAnimationView()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?, request: WebResourceRequest?
            ): Boolean {
                // Subframe navigations return false, so the WebView loads iframes itself, untagged
                // and without the domain check.
                if (request != null && !request.isForMainFrame) {
                    return false
                }
                val url = request?.url.toString()
                // Handle tel: links
                if (url.startsWith("tel:")) {
                    // ACTION_DIAL opens the dialer with the number filled in. It does not place
                    // the call.
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                    startActivity(intent)
                    return true
                }
                // Other sites open outside the app, away from the JavaScript bridge and file access
                if (!isAppUrl(url)) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                        // No app on the phone opens this link; the page stays
                    }
                    return true
                }
                // Returning true cancels the original navigation, so only the tagged copy loads.
                // For example, a link to a page with ?page=2 on the app domain loads with
                // &utm_source=android_app appended.
                webView.loadUrl(getAppendedUrl(url))
                return true
            }
        }
    }

    private fun setupWebChromeClient() {
        webView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(
                view: WebView?, url: String?, message: String?, result: JsResult?
            ): Boolean {
                // Defers to WebChromeClient's default alert handling.
                return super.onJsAlert(view, url, message, result)
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Progress reaching 100 hides the animation even when onPageFinished has not run
                // yet.
                if (newProgress >= 100) {
                    hideAnimationView()
                }
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Camera or microphone requests are granted in full only for origins on the app's
                // domain. Every other origin is denied.
                if (isAppUrl(request.origin.toString())) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // An earlier request that was never answered gets null first, so that page's input
                // is not left waiting.
                if (fileChooserCallback != null) {
                    fileChooserCallback?.onReceiveValue(null)
                    fileChooserCallback = null
                }
                fileChooserCallback = filePathCallback

                openGallery()
                // Returning true tells WebView the request is taken. onActivityResult must later
                // answer fileChooserCallback.
                return true
            }
        }
    }

    private fun getImageUri(inImage: Bitmap): Uri {
        val tempFile = File.createTempFile("image", ".jpg")
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val buffer = bytes.toByteArray()
        FileOutputStream(tempFile).use { fo ->
            fo.write(buffer)
            fo.flush()
        }
        return Uri.fromFile(tempFile)
    }

    private fun openGallery() {
        // CATEGORY_OPENABLE limits the picker to images that can be opened as a stream.
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        }
        startActivityForResult(intent, fileChooserRequestCode)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The file picker result is handled here. The trailing block after the branches answers
        // anything still pending.
        if (requestCode == fileChooserRequestCode && resultCode == RESULT_OK) {
            val selectedFileUri = data?.data
            val sdkVersion = Build.VERSION.SDK_INT
            // Up to and including Q, the picked content URI is passed to the page unchanged. A
            // missing URI is answered with null.
            if (sdkVersion <= Build.VERSION_CODES.Q) {
                if (selectedFileUri != null) {
                    Log.d("Machete-- selectedFileUri", "$selectedFileUri")
                    fileChooserCallback?.onReceiveValue(arrayOf(selectedFileUri))
                } else {
                    fileChooserCallback?.onReceiveValue(null)
                }
                fileChooserCallback = null
            } else {
                // Reached only above Q. The picked file's path is resolved and decoded, and a copy
                // is passed on instead of the original URI.
                if (sdkVersion >= Build.VERSION_CODES.Q) {
                    // resolve the picked file's path and pass on a downscaled copy
                    if (selectedFileUri != null) {
                        val path = Storage.getRealPathFromURI(this@MainActivity, selectedFileUri)
                        // A file that can't be read or decoded is answered with null below
                        val bitmap = path?.let { BitmapFactory.decodeFile(it) }
                        if (bitmap != null) {
                            val targetWidth = 512
                            // The height keeps the aspect ratio at a fixed width of 512. For
                            // example, a 2000×1500 image scales by 512/2000 = 0.256 to 512×384.
                            val targetHeight = (bitmap.height * (targetWidth / bitmap.width.toDouble())).toInt()

                            val result = Bitmap.createScaledBitmap(
                                bitmap, targetWidth, targetHeight, true
                            )

                            val imageUri = getImageUri(result)
                            Log.d("Machete-- selectedFileUri", "$imageUri")
                            fileChooserCallback?.onReceiveValue(arrayOf(imageUri))
                            fileChooserCallback = null
                        }
                    }
                } else {
                    if (selectedFileUri != null) {
                        Log.d("Machete-- selectedFileUri", "$selectedFileUri")
                        fileChooserCallback?.onReceiveValue(arrayOf(selectedFileUri))
                    } else {
                        fileChooserCallback?.onReceiveValue(null)
                    }
                    fileChooserCallback = null
                }
            }

        } else if (requestCode == UPDATE_REQUEST_CODE) {
            when (resultCode) {
                RESULT_OK -> {
                    Toast.makeText(this, "Update successful", Toast.LENGTH_SHORT).show()
                }

                RESULT_CANCELED -> {
                    Toast.makeText(this, "Update cancelled", Toast.LENGTH_SHORT).show()
                }

                else -> {
                    Toast.makeText(this, "Update failed", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Whatever the result code, a callback still pending at this point is answered with null
        // and cleared. This covers a cancelled picker, an image that failed to decode, and update
        // results.
        if (resultCode == RESULT_CANCELED) {
            fileChooserCallback?.onReceiveValue(null)
        } else {
            fileChooserCallback?.onReceiveValue(null)
        }
        fileChooserCallback = null
    }


    /**
     * Only URLs that contain the domain are tagged. A path with no query gains
     * ?utm_source=android_app, and one already holding ?q=1 gains &utm_source=android_app. Other
     * URLs come back unchanged. A URL that already has the parameter gets it a second time.
     */
    private fun getAppendedUrl(currentUrl: String): String {
        var updatedUrl = currentUrl
        if (currentUrl.contains(domain)) {
            updatedUrl = if (currentUrl.contains("?")) {
                "$currentUrl&$utmSource=$sourceValue"
            } else {
                "$currentUrl?$utmSource=$sourceValue"
            }
        }
        return updatedUrl
    }

    /**
     * Accepts only http or https with a host equal to the domain or ending in "." plus the domain,
     * ignoring case. A subdomain passes. A host that merely ends with the same letters without the
     * dot fails. tel: and mailto: have no host, so they return false.
     */
    private fun isAppUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host ?: return false
        val scheme = uri.scheme?.lowercase()
        return (scheme == "https" || scheme == "http") &&
            (host.equals(domain, ignoreCase = true) || host.endsWith(".$domain", ignoreCase = true))
    }

    private fun checkForPushIntent() {
        val urlFromPush = intent?.getStringExtra(Constant.NOTIF_URL)
        Log.d("Machete-- push url", "$urlFromPush")
        if (!urlFromPush.isNullOrEmpty() && isAppUrl(urlFromPush)) {
            // The two-second delay runs after the start-page load in initializations, so this load
            // replaces it.
            Handler(Looper.getMainLooper()).postDelayed({
                // Appending with "&" is valid because isAppUrl already proved the domain is
                // present. getAppendedUrl therefore always returns a URL with a query.
                webView.loadUrl(getAppendedUrl(urlFromPush) + "&utm_medium=android_notification_click")
            }, 2000)
        }
    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // Only view intents carry a deep link. The intent's data URI is turned into a string, and
        // only URLs on the app's domain are loaded.
        if (intent?.action == Intent.ACTION_VIEW) {
            val deepLinkUrl = intent.data.toString()
            Log.d("Machete-- deeplink url ", deepLinkUrl)
            if (!isAppUrl(deepLinkUrl)) {
                return
            }
            Handler(Looper.getMainLooper()).postDelayed({
                webView.loadUrl(getAppendedUrl(deepLinkUrl))
            }, 2000)
        }
    }

    private fun checkForWebBrowsingIntent() {
        // Reads a deep link passed as an extra rather than as intent data, with the same domain
        // check and delay as the other entry paths.
        val deepLinkUrl = intent?.getStringExtra(Constant.DEEP_LINK_URL)
        Log.d("Machete-- deeplink url ", "$deepLinkUrl")
        if (!deepLinkUrl.isNullOrEmpty() && isAppUrl(deepLinkUrl)) {
            Handler(Looper.getMainLooper()).postDelayed({
                webView.loadUrl(getAppendedUrl(deepLinkUrl))
            }, 2000)
        }
    }

    private fun checkAppVersion() {
        if (playStoreVersion.isEmpty()) {
            Log.d("Machete-- ", "call app version api")
            // On success, Gson parses the response and only a non-empty androidAppVersion is
            // cached. The empty error callback leaves playStoreVersion blank, so the next resume
            // asks again.
            ApiHelper.callAppVersionApi({ strVersionDetails ->
                val androidAppVersion = Gson().fromJson(
                    strVersionDetails, AppVersionData::class.java
                ).response.androidAppVersion
                if (androidAppVersion.isNotEmpty()) {
                    playStoreVersion = androidAppVersion
                    compareVersions()
                }
            }, {})
        } else {
            Log.d("Machete--StoreVersion", playStoreVersion)
            Log.d(
                "Machete--AppVersion", getAppVersion()
            )
            compareVersions()
        }

    }

    /**
     * Missing parts count as 0, and so do non-numeric parts, which toIntOrNull turns into null.
     * The first nonzero difference decides the result. For example, store 1.10 against app 1.9.3
     * gives [1,10] and [1,9,3]; index 0 differs by 0 and index 1 by 1, so the popup shows. Store
     * 2.0 against app 2.0.0 gives no nonzero difference, so nothing shows.
     */
    private fun compareVersions() {
        // Compared part by part, so "2.0" is above "1.9.9" and "1.10" above "1.9"
        val storeVersionParts = playStoreVersion.split(".").map { it.toIntOrNull() ?: 0 }
        val appVersionParts = getAppVersion().split(".").map { it.toIntOrNull() ?: 0 }
        Log.d("Machete--Compare", "$storeVersionParts and $appVersionParts")
        val difference = (0 until maxOf(storeVersionParts.size, appVersionParts.size))
            .map { storeVersionParts.getOrElse(it) { 0 } - appVersionParts.getOrElse(it) { 0 } }
            .firstOrNull { it != 0 } ?: 0
        if (difference > 0) {
            showUpdatePopup()
        }
    }

    /**
     * Returns an empty string if the package lookup fails. That splits to [0], so any store
     * version with a nonzero part then counts as newer.
     */
    private fun getAppVersion(): String {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
    }

    private fun showUpdatePopup() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("New version available. Please update your app.")
        // The dialog cannot be dismissed and has only the Update button, so it stays until the
        // user goes to the store.
        builder.setCancelable(false)
        builder.setPositiveButton("Update") { dialog, which ->
            openPlayStore()
            dialog.dismiss()
        }

        val alertDialog = builder.create()
        alertDialog.show()

        // getButton works only after show(), which is why the color is set here.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(getColor(R.color.primary_blue))

    }

    /**
     * Tries the store app's market: URI first and falls back to the web store page if no app
     * handles it. Either way, it then calls clearAppData and deletes the cache directory.
     */
    private fun openPlayStore() {
        val appPackageName = packageName
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")
                )
            )
            clearAppData()
            cacheDir.deleteRecursively()
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                )
            )
            clearAppData()
            cacheDir.deleteRecursively()
        }
    }


    /**
     * Cancelling stops the Lottie animation before the view is removed from layout.
     */
    private fun hideAnimationView() {
        animationView.cancelAnimation()
        animationView.visibility = View.GONE
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back first walks the WebView history. Only at its start does it ask before exiting, and
        // "Yes" calls super, which finishes the activity.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            val dialog =
                AlertDialog.Builder(this)
                    .setMessage("Are you sure you want to exit?")
                    .setPositiveButton("Yes") { _, _ ->
                        super.onBackPressed()
                    }
                    .setNegativeButton("No", null)
                    .show()

            // The dialog returned by show() already has its buttons, so both can be recolored
            // here.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(getColor(R.color.primary_blue))

            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(getColor(R.color.primary_blue))
        }
    }

}
