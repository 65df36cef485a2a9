/*
 * Shows a splash screen whose progress bar fills over a timer and then opens MainActivity, passing
 * on any incoming deep-link URI as an extra. On each resume with a connection, it asks the backend
 * for an event splash, which holds a GIF URL and a map of launcher alias names to start and end
 * dates. The first alias whose dates contain today becomes the enabled launcher component and is
 * stored in Session. When no alias matches but one was active before, the default component is
 * restored. Session.isToastShown doubles as the flag that an event alias is active, so it decides
 * both the restart toast and whether the GIF appears. Only one animator may run at a time, because
 * the end listener of each one opens MainActivity.
 */
package com.galdevex.app.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.gson.Gson
import com.galdevex.app.R
import com.galdevex.app.api.ApiHelper
import com.galdevex.app.api.AppSplashData
import com.galdevex.app.utils.Constant
import com.galdevex.app.utils.Session
import com.galdevex.app.utils.isDateInRange
import com.galdevex.app.utils.isInternetConnected

class SplashActivity : AppCompatActivity() {
    /**
     * Holds whichever progress run is current. defaultSplashScreen swaps it for a shorter run, so
     * code must read this field rather than keep its own copy.
     */
    private lateinit var animator: ValueAnimator
    private lateinit var progressBar: LinearProgressIndicator
    private lateinit var dynamicImageView: ImageView
    private lateinit var skipIntroButton: TextView
    /**
     * Stays empty until the API returns a URL. Once it is set, animatedSplashScreen skips the API
     * call on later resumes of this instance.
     */
    private var splashUrl: String = ""
    /**
     * Used as a boolean: 0 keeps the event icon, and 1 forces the default icon and the short
     * splash.
     */
    private var revertToDefaultIcon = 0
    /**
     * These are the accepted targets for the launcher icon. A name is turned into a component as
     * "com.galdevex.app.activities." plus the name. Entry "SplashActivity" is the default.
     */
    private val launcherAliases = arrayOf(
        "SplashActivity",
        "SplashActivityAliasNewYear",
        "SplashActivityAliasCricket",
        "SplashActivityAliasEidFitr",
        "SplashActivityAliasSpring",
        "SplashActivityAliasEidAdha",
        "SplashActivityAliasSummerSale",
        "SplashActivityAliasAnniversary",
        "SplashActivityAliasIndependence",
        "SplashActivityAliasNine",
        "SplashActivityAliasTen",
        "SplashActivityAliasEleven",
        "SplashActivityAliasTwelve"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        init()
        // Counts from 0 to progressBar.max over 5 seconds. With a max of 100, the bar reads 50 at
        // 2.5 seconds, because the default interpolator is symmetric.
        animator = ValueAnimator.ofInt(0, progressBar.max).apply {
            duration = 5000 // 5 seconds
            addUpdateListener { animation: ValueAnimator ->
                val progress = animation.animatedValue as Int
                progressBar.progress = progress
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    val intent = Intent(this@SplashActivity, MainActivity::class.java)
                    // Only the launch intent's data URI is forwarded; its other extras are not
                    // copied.
                    if (getIntent().data != null) {
                        intent.putExtra(Constant.DEEP_LINK_URL, getIntent().data.toString())
                    }
                    startActivity(intent)
                    finish()
                }
            })
        }

        // Start the animation
        animator.start()

        // Set click listener for the skip button
        skipIntroButton.setOnClickListener {
            // Listeners are removed first because cancel also calls onAnimationEnd, which would
            // otherwise open MainActivity a second time.
            animator.removeAllListeners()
            animator.cancel()
            val intent = Intent(this, MainActivity::class.java)
            if (getIntent().data != null) {
                intent.putExtra(Constant.DEEP_LINK_URL, getIntent().data.toString())
            }
            startActivity(intent)
            finish()
        }

    }
    private fun init() {
            skipIntroButton = findViewById(R.id.skip_intro_button)
            dynamicImageView = findViewById(R.id.dynamicImageView)
            progressBar = findViewById(R.id.progress_bar)
    }
    /**
     * Runs after onCreate has started the 5-second animator, so the choice made here can cut that
     * run short.
     */
    override fun onResume() {
        super.onResume()
        if (this.isInternetConnected()) {
            animatedSplashScreen()
        } else {
            defaultSplashScreen()
        }
    }
    /**
     * Picks the component to enable: the given name if it is an accepted alias, otherwise the
     * stored Session name if that is accepted, otherwise the default. For example,
     * "SplashActivityAliasCricket" enables com.galdevex.app.activities.SplashActivityAliasCricket,
     * while an unknown "Foo" with Session also holding "Foo" falls back to SplashActivity.
     */
    private fun changeLauncherIconResponse(iconName: String) {
        if (launcherAliases.contains(iconName)) {
            val className = "com.galdevex.app.activities.$iconName"
            changeLauncherIcon(className)
        } else {
            val appIcon = Session.appIconName
            if(!appIcon.isNullOrEmpty()) {
                if (launcherAliases.contains(appIcon))
                {
                    val className = "com.galdevex.app.activities.$appIcon"
                    changeLauncherIcon(className)
                }else{
                    changeLauncherIcon("com.galdevex.app.activities.SplashActivity")
                }
            }else{
                changeLauncherIcon("com.galdevex.app.activities.SplashActivity")
            }
        }
    }

    /**
     * Disables the component this activity is running under, then enables the target.
     * DONT_KILL_APP keeps the process alive through both changes. If the target is that same
     * component, the second call simply enables it again.
     */
    private fun changeLauncherIcon(aliasName: String) {
        val pm = packageManager
        pm.setComponentEnabledSetting(
            componentName,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP
        )
        pm.setComponentEnabledSetting(
            ComponentName(this, aliasName),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
    }
    private fun animatedSplashScreen() {
        if (splashUrl.isEmpty()) {
            Log.d("Machete-- ","call splash screen api -> ")
            ApiHelper.callSaleEventSplash( { response ->
                val gson = Gson()
                val appSplashData = gson.fromJson(response, AppSplashData::class.java)
                val splashResponse: String? = appSplashData.response?.appSplashUrl
                val allManifestAliases: Map<String, List<String>>? = appSplashData.response?.allManifestAliases?.toMap()

                // This fallback covers a missing response body or one that carries neither a URL
                // nor an alias map: the stored alias, if any, is applied again and
                // startSplashScreen decides what is shown.
                if ((splashResponse.isNullOrEmpty() && allManifestAliases.isNullOrEmpty()) || appSplashData.response == null) {
                    Session.appIconName?.let {
                        Log.d("Machete--AliasIconName -> ", it)
                    }
                    Session.appIconName?.let {
                        this.changeLauncherIconResponse(it)
                    }
                    startSplashScreen()
                } else {
                    if (splashResponse != null) {
                        this.splashUrl = splashResponse
                    }
                    // When a URL arrives without an alias map, nothing further runs, so the
                    // 5-second animator from onCreate stays the one that opens MainActivity.
                    if (allManifestAliases != null) {

                        // startSplashScreen runs before the alias scan below. It therefore reads
                        // the isToastShown value left by earlier runs, not one set during this
                        // response.
                        this.startSplashScreen()
                        var hasMatchValue = false // Flag to track if a match is found

                        for ((key, value) in allManifestAliases) {
                            // Keys missing from launcherAliases are ignored. Each value holds the
                            // start and end date strings passed to isDateInRange.
                            if (launcherAliases.contains(key) && value.isNotEmpty()) {
                                // Process the values within the range only if a match is found
                                val startDate = value[0]
                                val endDate = value[1]

                                if (isDateInRange(startDate, endDate)) {
                                    Log.d("Start Date ->", startDate)
                                    Log.d("End Date ->", endDate)
                                    hasMatchValue = true
                                    // A change from 0 to 1 marks the first start inside an event,
                                    // which is when the restart toast appears.
                                    if (Session.isToastShown == 0L) {
                                        this.showToast()
                                        Session.isToastShown = 1L
                                    }

                                    Session.appIconName = key
                                    this.changeLauncherIconResponse(key)
                                    // When several aliases are in range, the map's iteration order
                                    // decides which one is applied.
                                    break // Exit the loop after processing the first match

                                }
                            }
                        }

                        // The revert is needed only when no alias is active now but one was marked
                        // active before. Once set, it stays 1 for this activity instance.
                        if (!hasMatchValue && Session.isToastShown == 1L) {
                            revertToDefaultIcon = 1
                        }

                        // Reverting resets isToastShown to 0 and stores SplashActivity. On the
                        // next start the check above no longer requests a revert, and the next
                        // matching event shows the toast again.
                        if (revertToDefaultIcon == 1) {
                            if (Session.isToastShown == 1L) {
                                this.showToast()
                                Session.isToastShown = 0L
                            }
                            Session.appIconName = "SplashActivity"
                            // This swaps in the 1-second animator, so MainActivity opens sooner
                            // than the original 5-second run would allow.
                            this.defaultSplashScreen()
                            this.changeLauncherIcon("com.galdevex.app.activities.SplashActivity")
                        }
                    }
                }

            }, {
                // On API failure, the stored alias is applied again unchanged and the short
                // default splash runs.
                Session.appIconName?.let {
                    Log.d("Machete--AliasIconName -> ", it)
                }
                Session.appIconName?.let {
                    this.changeLauncherIconResponse(it)
                }
                this.defaultSplashScreen()
            })
        }
    }

    private fun startSplashScreen() {
        // An API answer that comes after the splash has opened MainActivity runs no second splash.
        if (isFinishing) return
        // The GIF and skip button appear only while an event is marked active and a URL is known;
        // otherwise the short default run takes over.
        if (Session.isToastShown == 1L && this.splashUrl.isNotEmpty()) {
            skipIntroButton.visibility = View.VISIBLE
            dynamicImageView.visibility = View.VISIBLE

            // Load the animated GIF using Glide
            Glide.with(this)
                .asGif()
                .load(splashUrl)
                .into(dynamicImageView)
        } else {
            defaultSplashScreen()
        }
    }
    private fun defaultSplashScreen(){
        // Without this guard, a late callback would start a new animator after finish() had been
        // called.
        if (isFinishing) return
        dynamicImageView.visibility = View.GONE
        // This replaces animator with a 1-second run that opens MainActivity when it ends. The
        // running one is stopped without its listener, so MainActivity is opened only once.
        animator.removeAllListeners()
        animator.cancel()
        // With a max of 100, the bar goes from 0 to 100 in 1 second, restarting from 0 even if the
        // first run had partly filled it.
        animator = ValueAnimator.ofInt(0, progressBar.max).apply {
            duration = 1000 // 1 seconds
            addUpdateListener { animation: ValueAnimator ->
                val progress = animation.animatedValue as Int
                progressBar.progress = progress
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)

                    val intent = Intent(this@SplashActivity, MainActivity::class.java)
                    if (getIntent().data != null) {
                        intent.putExtra(Constant.DEEP_LINK_URL, getIntent().data.toString())
                    }
                    startActivity(intent)
                    finish()
                }
            })
        }
        // Start the animation
        animator.start()
    }
    private fun showToast() {
        // The same text is shown whether an event icon was just applied or the default icon was
        // restored.
        Toast.makeText(this,"App Updated, Restart the App!", Toast.LENGTH_LONG).show()
    }
}
