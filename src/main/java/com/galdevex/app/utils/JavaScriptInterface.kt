/*
 * Exposes two methods to JavaScript running in a WebView. One returns the stored Firebase token
 * and the Android ID as a single comma-separated string, and the other only logs whatever data the
 * page sends. The token field keeps its last non-empty value between calls.
 */
package com.galdevex.app.utils

import android.content.ContentValues.TAG
import android.content.Context
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface

import com.galdevex.app.activities.MainActivity

class JavaScriptInterface(mainActivity: MainActivity) {
    private var mContext: Context? = null
    private var token: String? = null
    private var deviceId: String? = null

    init {
        // Only the application context is kept, not the activity passed in.
        this.mContext = mainActivity.applicationContext
    }

    @JavascriptInterface
    fun initializeTokenDeviceID(): String {
        if (Session.fcmToken?.isEmpty() == false) {
            token = Session.fcmToken
            Log.i(TAG, "Firebase Token-> received")
        }
        deviceId = Settings.Secure.getString(mContext?.contentResolver, Settings.Secure.ANDROID_ID)
        Log.i(TAG, "Device ID-> $deviceId")
        // When no token is present, the part before the comma is empty.
        return "${token.orEmpty()},$deviceId"
    }

    @JavascriptInterface
    fun checkData(data: String?) {
        Log.i(TAG, "Data -> $data")
    }
}
