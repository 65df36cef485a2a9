/*
 * Initializes local storage when the process starts. When a connection is present, it also fetches
 * the Firebase Cloud Messaging token, registers it with the backend once and subscribes the device
 * to a broadcast topic. Paper.init runs before the connectivity check and any Firebase work. The
 * token is written to Session whatever the registration request's outcome, because that assignment
 * sits outside both of the request's callbacks.
 */
package com.galdevex.app

import android.app.Application
import android.content.ContentValues
import android.provider.Settings
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.galdevex.app.api.ApiHelper
import com.galdevex.app.api.RegFCMDeviceRequest
import com.galdevex.app.utils.Session
import com.galdevex.app.utils.isInternetConnected
import io.paperdb.Paper

class BaseApp : Application() {
    override fun onCreate() {
        super.onCreate()
        codeCacheDir.setReadOnly()
        Paper.init(this)
        // With no connection at start, this process makes no token fetch and no topic
        // subscription, and nothing here retries them later.
        if (this.isInternetConnected()) {
            initializeFirebase()
        }
    }

    private fun initializeFirebase() {
        // The listener runs asynchronously once Firebase resolves the token, and every step below
        // happens inside it.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
                Log.e("Firebase Token", token)
                // ANDROID_ID is sent with the token so the backend can pair the two in its device
                // record.
                val deviceId = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
                Log.e("Device ID", deviceId)
                val fcmToken = Session.fcmToken
                // Register the device only once, when no token has been stored yet
                if (fcmToken.isNullOrEmpty()) {
                    if (!token.isNullOrEmpty()) {
                        ApiHelper.registerFCMDevice(
                            RegFCMDeviceRequest(
                                device_id = deviceId,
                                fcm_id = token
                            ),
                            {
                                Log.d("api Response",it)
                                Log.d("device id",deviceId)
                            }, {
                            }
                        )
                        // Storing the token here is what stops later starts from registering
                        // again.
                        Session.fcmToken = token
                    }
                }
                // Subscription is repeated on every successful token fetch, whether or not
                // registration ran this time.
                FirebaseMessaging.getInstance().subscribeToTopic("GaldevexAppSubscribers")
                    .addOnCompleteListener { task ->
                        Log.d("Subscribe to Topic ------>",if (task.isSuccessful) "Subscribed" else "Subscribe failed")
                    }
            } else {
                Log.w(ContentValues.TAG, "Fetching FCM registration token failed", task.exception)
            }
        }
    }
}
