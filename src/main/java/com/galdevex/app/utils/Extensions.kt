/*
 * Provides independent helpers that share no state. One asks for a set of runtime permissions
 * through Dexter and reports a single combined result. Another checks whether an active network
 * with Wi-Fi, Ethernet or cellular transport exists. A third wipes the app's user data, and the
 * last tests whether the current moment falls within a range of whole days given as text.
 */
package com.galdevex.app.utils

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Passes true to the callback only when every listed permission is granted; a single denial makes
 * the result false.
 */
fun Context.requestMultiplePermissions(
    permission: Collection<String>,
    callback: ((isGranted: Boolean) -> Unit)
) {

    Dexter.withContext(this).withPermissions(
        permission
    ).withListener(object : MultiplePermissionsListener {
        override fun onPermissionsChecked(report: MultiplePermissionsReport) {
            callback(report.areAllPermissionsGranted())
        }

        override fun onPermissionRationaleShouldBeShown(
            permissions: MutableList<PermissionRequest>,
            token: PermissionToken
        ) {
            // The system dialog still asks; its answer reaches onPermissionsChecked
            token.continuePermissionRequest()
        }
    }).check()
}

fun Context.isInternetConnected(): Boolean {
    var result = false
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // From Android Q on, the check reads the active network's capabilities, and missing
    // capabilities return false at once.
    result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val networkCapabilities = connectivityManager.getNetworkCapabilities(
            connectivityManager.activeNetwork
        ) ?: return false

        // Connected over Wi-Fi, Ethernet or cellular
        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    } else {
        // Older releases use the deprecated NetworkInfo; a null active network leaves result
        // false, and a network that is still connecting counts as connected.
        @Suppress("DEPRECATION")
        connectivityManager.activeNetworkInfo?.let { networkInfo ->
            @Suppress("DEPRECATION")
            result = networkInfo.isConnectedOrConnecting

        }
        result
    }
    // Returns true if the internet connection is present
    return result
}

/**
 * A null ActivityManager throws at the !! and is caught, so that case also takes the shell
 * fallback.
 */
fun Context.clearAppData() {
    try {
        // clearing app data
        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?)!!.clearApplicationUserData()
    } catch (e: Exception) {
        // fall back to clearing through the package manager
        Runtime.getRuntime()
            .exec("pm clear " + applicationContext.packageName)
        e.printStackTrace()
    }
}

/**
 * Both strings must be a two-digit day, an English three-letter month and a four-digit year,
 * separated by hyphens; the range includes both whole days.
 */
fun isDateInRange(startDate: String, endDate: String): Boolean {
    val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH)

    val currentDate = Date()

    try {
        val parsedStartDate = dateFormat.parse(startDate)
        // The end date counts until its last millisecond, so the range holds its last day too.
        val parsedEndDate = Date(dateFormat.parse(endDate).time + TimeUnit.DAYS.toMillis(1) - 1)

        // The equality terms catch the exact boundary instants, which after and before leave out.
        return (currentDate.after(parsedStartDate) && currentDate.before(parsedEndDate)) || (currentDate == parsedStartDate || currentDate == parsedEndDate)
    } catch (e: ParseException) {
        e.printStackTrace() // Handle parsing exception if any
    } catch (e: Exception) {
        e.printStackTrace() // Handle other exceptions if any
    }

    // Any parse failure, including a null parse result that throws on .time, ends here as false.
    return false
}
