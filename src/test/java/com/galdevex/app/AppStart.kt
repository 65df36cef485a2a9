/*
 * Plays one or more app starts the way the launcher would and prints what a user would see at each
 * stage, asserting nothing. Each pass launches the splash activity from the package's launch
 * intent and lets the app's clock run. It then reports the splash views, launches whatever
 * activity the splash started and reports the WebView's last URL. show() runs after each screen
 * and clears the toast and dialog records, so each printout holds only what appeared since the one
 * before.
 */
package com.galdevex.app

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galdevex.app.activities.MainActivity
import com.galdevex.app.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The app's start on this machine, where Robolectric is the phone. It does the host's part and no
 * more: taps the launcher's icon, lets the app run against the API that the galdevex.api.url setting
 * names, and prints what a user would see. Not part of the tests:
 *   mvn test -Dtest=AppStart -Dgaldevex.api.url=http://127.0.0.1:8080/ [-Dlaunches=2]
 */
@RunWith(AppTestRunner::class)
class AppStart {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        // Every phone has an ANDROID_ID; Robolectric's has none until it is set.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1e2b3c4d5e6f70")
        // Integer.getInteger falls back to 1 when -Dlaunches is unset or not a number; n counts
        // from 0, so the printed launch number adds 1.
        repeat(Integer.getInteger("launches", 1)) { n ->
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            println("== Launch ${n + 1}: the launcher opens ${launch.component!!.className}")
            val splash = launch(SplashActivity::class.java, launch)
            runApp(1000)
            val gif = splash.get().findViewById<ImageView>(R.id.dynamicImageView)
            val skip = splash.get().findViewById<TextView>(R.id.skip_intro_button)
            println("Splash screen: GIF ${if (gif.visibility == View.VISIBLE && gif.drawable != null) "shown" else "not shown"}" +
                (if (skip.visibility == View.VISIBLE) ", \"${skip.text}\" button" else ""))
            show()
            runApp(5000)
            // Robolectric only records the intent the splash starts, so the activity is built here
            // from that intent.
            val main = launch(MainActivity::class.java, shadowOf(splash.get()).nextStartedActivity)
            runApp(3000)
            println("Screen: ${main.get().javaClass.simpleName}, WebView at ${shadowOf(main.get().webView).lastLoadedUrl}")
            show()
            // Both activities are torn down so that the next pass starts fresh.
            main.pause().stop().destroy()
            splash.pause().stop().destroy()
        }
    }

    private fun show() {
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        ShadowToast.reset()
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("Dialog: ${it.findViewById<TextView>(android.R.id.message)?.text}")
        }
        ShadowDialog.reset()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        println("Launcher icon: " + app.packageManager.queryIntentActivities(launcher, 0).joinToString { it.activityInfo.name })
    }
}
