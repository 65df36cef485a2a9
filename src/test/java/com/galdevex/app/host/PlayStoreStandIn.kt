/*
 * Robolectric shadows of the Play Core factories, so the app's AppUpdateManagerFactory and
 * ReviewManagerFactory calls return the library's own fakes. The object keeps the shared update
 * fake and a count of launched review flows. ShopApi's before calls reset, so each test starts
 * with neither.
 */
package com.galdevex.app.host

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the Play Store, a host that can't be had here (tests and the start only): the Play
 * libraries' own fakes, handed to the app where it asks AppUpdateManagerFactory and
 * ReviewManagerFactory. One update manager serves the whole run; review flows are counted.
 */
object PlayStoreStandIn {
    var updates: FakeAppUpdateManager? = null
    var reviewsLaunched = 0

    fun reset() {
        updates = null
        reviewsLaunched = 0
    }

    @Implements(AppUpdateManagerFactory::class)
    class UpdateFactory {
        companion object {
            /**
             * The first create builds a FakeAppUpdateManager on the application context and keeps
             * it in updates. Later calls return that same one until reset.
             */
            @JvmStatic
            @Implementation
            fun create(context: Context): AppUpdateManager =
                updates ?: FakeAppUpdateManager(context.applicationContext).also { updates = it }
        }
    }

    @Implements(ReviewManagerFactory::class)
    class ReviewFactory {
        companion object {
            @JvmStatic
            @Implementation
            fun create(context: Context): ReviewManager {
                val fake = FakeReviewManager(context)
                // Each create wraps a new FakeReviewManager. by fake forwards every call except
                // launchReviewFlow, which counts the flow before handing it over.
                return object : ReviewManager by fake {
                    override fun launchReviewFlow(activity: Activity, info: ReviewInfo): Task<Void> {
                        reviewsLaunched++
                        return fake.launchReviewFlow(activity, info)
                    }
                }
            }
        }
    }
}
