/*
 * Receives Firebase Cloud Messaging callbacks and turns data messages into local notifications. A
 * new token is sent to the backend through ApiHelper together with the device's ANDROID_ID, then
 * cached in Session. For each data message, onMessageReceived reads title, body, url and imageUrl
 * from the data map, picks an icon from Session.appIconName into the shared drawable field,
 * optionally loads the image with Glide, and calls one of four builders split by API level and by
 * whether an image is present. Every builder puts the url into an intent for MainActivity under
 * Constant.NOTIF_URL, so tapping the notification opens that activity with the link.
 */
package com.galdevex.app.utils

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galdevex.app.R
import com.galdevex.app.activities.MainActivity
import com.galdevex.app.api.ApiHelper
import com.galdevex.app.api.RegFCMDeviceRequest
import java.util.concurrent.ExecutionException

/**
 * The Firebase library calls onNewToken and onMessageReceived on this service. One instance keeps
 * the drawable field between the icon choice and the builder that reads it.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {



    companion object {
        private const val TAG: String = "MyFirebaseMessagingService"
    }



    /**
     * Called when Firebase issues or rotates the token. An empty token skips both the backend
     * request and the Session write, so the cached token stays as it was.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "Refreshed token: $token")

        // Sent with the token so the backend can tie the registration to this device.
        var android_id =
            Settings.Secure.getString(
                this.contentResolver,
                Settings.Secure.ANDROID_ID
            )

        if (token.isNotEmpty()) {
            // A successful response is only logged and the failure callback is empty, so a failed
            // registration is not retried from here.
            ApiHelper.registerFCMDevice(
                RegFCMDeviceRequest(android_id, token),
                { response ->
                    Log.d("api Response", response)
                },
                { }
            )
            // Written right after the call is made, without reference to either callback.
            Session.fcmToken = token
        }
    }
    /**
     * Icon for the message being handled. onMessageReceived writes it before any builder runs, and
     * all four builders read it. If it is still null, each builder loads app_icon, then casts it
     * to BitmapDrawable to get a Bitmap.
     */
    private var drawable: Drawable? = null
    /**
     * Only the data map is read, so a message whose data map is empty posts nothing from this
     * method. An empty imageUrl leads to a text-only notification. A valid imageUrl leads to a
     * Glide load and then an image notification.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        Log.d("FB remote data", remoteMessage.data.toString())
        Log.d("FB remote ", remoteMessage.toString())
        if (!remoteMessage.data.isEmpty()) {

            val remoteData = remoteMessage.data
            val title = remoteData["title"]
            val body = remoteData["body"]
            val url = remoteData["url"]
            // A missing imageUrl becomes "", which selects the text-only path below.
            val imageUrl = remoteData["imageUrl"] ?: ""

            Log.d("FB remote url ", "$url")


            // The Session getter defaults to "" when nothing was stored, so an unset name reaches
            // the else branch rather than the null branch. Both of those branches give app_icon.
            val appIcon = Session.appIconName

            // Maps the active launcher alias to its matching icon. For example,
            // "SplashActivityAliasCricket" gives app_icon_cricket, while any unlisted name such as
            // "SplashActivityAlias" gives app_icon. The !! throws if a resource cannot be loaded.
            when (appIcon) {
                null -> {
                    drawable = ContextCompat.getDrawable(this, R.drawable.app_icon)!!
                }

                "SplashActivityAliasEleven" -> {
                    drawable = ContextCompat.getDrawable(this, R.drawable.app_icon_sale_11)!!
                }

                "SplashActivityAliasSpring" -> {
                    drawable = ContextCompat.getDrawable(this, R.drawable.app_icon_spring)!!
                }

                "SplashActivityAliasTwelve" -> {
                    drawable = ContextCompat.getDrawable(this, R.drawable.app_icon_sale_12)!!
                }

                "SplashActivityAliasEidAdha" -> {
                    drawable = ContextCompat.getDrawable(this, R.drawable.app_icon_eid_adha)!!
                }

                "SplashActivityAliasEidFitr" -> {
                    drawable = ContextCompat.getDrawable(this, R.drawable.app_icon_eid_fitr)!!
                }

                "SplashActivityAliasTen" -> {
                    drawable = ContextCompat.getDrawable(this, R.drawable.app_icon_sale_10)!!
                }

                "SplashActivityAliasAnniversary" -> {
                    drawable = ContextCompat.getDrawable(this, R.drawable.app_icon_anniversary)!!
                }

                "SplashActivityAliasNine" -> {
                    drawable = ContextCompat.getDrawable(this, R.drawable.app_icon_sale_9)!!
                }

                "SplashActivityAliasCricket" -> {
                    drawable = ContextCompat.getDrawable(this, R.drawable.app_icon_cricket)!!
                }

                "SplashActivityAliasIndependence" -> {
                    drawable = ContextCompat.getDrawable(this, R.drawable.app_icon_sale_azadi)!!
                }

                "SplashActivityAliasNewYear" -> {
                    drawable = ContextCompat.getDrawable(this, R.drawable.app_icon_new_year)!!
                }

                else -> {
                    drawable = ContextCompat.getDrawable(this, R.drawable.app_icon)!!
                }
            }
            var bitmap: Bitmap? = null
            if (TextUtils.isEmpty(imageUrl)) {
                // API 26 itself needs the channel, so it takes the Oreo path.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // for android version below oreo
                    notificationBelowOreoWithoutImage(
                        applicationContext,
                        title,
                        body,
                        url
                    )
                } else {
                    showNotificationForOreoAndAboveWithoutImage(
                        title,
                        body,
                        url
                    )
                }

            } else {
                // The URL must be longer than 4 characters and match Patterns.WEB_URL. For
                // example, "a.io" fails the length check, and plain text fails the matcher. In
                // either case no notification is posted for this message.
                if (imageUrl.length > 4 && Patterns.WEB_URL.matcher(imageUrl).matches()) {
                    // submit() without a size requests the image at its original dimensions and
                    // returns a FutureTarget that the code below waits on.
                    val futureTarget = Glide.with(this@MyFirebaseMessagingService)
                        .asBitmap()
                        .load(imageUrl)
                        .submit()
                    Log.i("Image:",futureTarget.toString())
                    // Blocks until Glide has loaded the image. onMessageReceived runs off the main
                    // thread, so blocking is allowed here. A failed load leaves bitmap null, and the
                    // notification goes out without the picture.
                    bitmap = try {
                        futureTarget.get()
                    } catch (e: ExecutionException) {
                        null
                    }

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        // for android version below oreo
                        notificationBelowOreo(
                            applicationContext,
                            title,
                            body,
                            url,
                            bitmap
                        )
                        // Releases Glide's resource only after the notification has been posted
                        // with the bitmap.
                        Glide.with(this@MyFirebaseMessagingService).clear(futureTarget)
                    } else {
                        // for android version above oreo
                        showNotificationForOreoAndAbove(
                            title,
                            body,
                            url,
                            bitmap
                        )
                        Glide.with(this@MyFirebaseMessagingService).clear(futureTarget)
                    }
                }
            }


        }

    }


    /**
     * Posts the image notification through NotificationCompat on the app's channel, using the
     * loaded bitmap as the large icon and as the big picture.
     */
    private fun showNotificationForOreoAndAbove(
        title: String?,
        body: String?,
        url: String?,
        bitmap: Bitmap?,
    ) {

        // The channel must exist before notify on API 26+. Re-creating an existing channel does
        // not change its importance, so editing IMPORTANCE_DEFAULT here has no effect on devices
        // that already have the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(Constant.NOTIF_CHANNEL_ID, Constant.NOTIF_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(notificationChannel)
        }
        Log.d("url before intent", url.toString())
        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK drops any
        // existing task, so MainActivity starts fresh and receives the url extra.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra(Constant.NOTIF_URL, url)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // and replaces its extras with the latest url. FLAG_IMMUTABLE is required for apps
        // targeting API 31 and up.
        val pendingIntent =
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        if (drawable == null) {
            drawable = ContextCompat.getDrawable(this, R.drawable.app_icon)!!
        }
        // Unwraps the chosen icon to a Bitmap, which serves as the large-icon fallback.
        val drawableBitmap = drawable as BitmapDrawable
        val smallIcon = drawableBitmap.bitmap

        var largeImage: Bitmap? = bitmap
        if (bitmap.toString().isEmpty()) {
            largeImage = smallIcon
        }

        // for android version above oreo
        val builder = NotificationCompat.Builder(this@MyFirebaseMessagingService, Constant.NOTIF_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notifications).setLargeIcon(largeImage)
            .setPriority(Notification.PRIORITY_MAX).setContentTitle(title).setContentText(body)
            .setAutoCancel(true).setContentIntent(pendingIntent).setSound(soundUri)
        val manager = NotificationManagerCompat.from(this@MyFirebaseMessagingService)

        // Without POST_NOTIFICATIONS granted, the method returns after the channel is created and
        // nothing is shown. This permission is granted at runtime from API 33.
        if (ActivityCompat.checkSelfPermission(this@MyFirebaseMessagingService,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

            return
        }
        // showBigPictureWhenCollapsed keeps the picture visible in the collapsed view, and this
        // branch limits that call to API 31 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Both Oreo-and-above builders use id 0, so each new notification replaces the one
            // shown before it.
            manager.notify(0, builder.setLargeIcon(largeImage)
                .setStyle(NotificationCompat.BigPictureStyle().bigPicture(largeImage)
                    .bigLargeIcon(largeImage).showBigPictureWhenCollapsed(true))
                .build())
        } else {
            manager.notify(0, builder.setLargeIcon(largeImage)
                .setStyle(NotificationCompat.BigPictureStyle().bigPicture(largeImage)
                    .bigLargeIcon(largeImage))
                .build())
        }
    }

    /**
     * Text-only counterpart of the method above. It uses the same channel, intent and permission
     * check, with the icon bitmap as the large icon and a decorated style.
     */
    private fun showNotificationForOreoAndAboveWithoutImage(
        title: String?,
        body: String?,
        url: String?,
    ) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(Constant.NOTIF_CHANNEL_ID, Constant.NOTIF_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(notificationChannel)
        }
        Log.d("url before intent", url.toString())
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra(Constant.NOTIF_URL, url)
        val pendingIntent =
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        if (drawable == null) {
            drawable = ContextCompat.getDrawable(this, R.drawable.app_icon)!!
        }
        val drawableBitmap = drawable as BitmapDrawable
        val smallIcon = drawableBitmap.bitmap

        // for android version above oreo
        val builder = NotificationCompat.Builder(this@MyFirebaseMessagingService, Constant.NOTIF_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notifications).setLargeIcon(smallIcon)
            .setPriority(Notification.PRIORITY_MAX).setContentTitle(title).setContentText(body)
            .setAutoCancel(true).setContentIntent(pendingIntent).setSound(soundUri)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
        val manager = NotificationManagerCompat.from(this@MyFirebaseMessagingService)

        if (ActivityCompat.checkSelfPermission(this@MyFirebaseMessagingService,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

            return
        }
        // Uses id 0 like the image variant, so the two kinds also replace each other.
        manager.notify(0, builder.build())
    }

    /**
     * Below-Oreo image builder. It uses the framework Notification.Builder without a channel and
     * is called only when SDK_INT is below 26.
     */
    private fun notificationBelowOreo(
        context: Context,
        title: String?,
        body: String?,
        url: String?,
        bitmap: Bitmap?,
    ) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(this@MyFirebaseMessagingService, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra(Constant.NOTIF_URL, url)
        val pendingIntent =
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val soundUri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        if (drawable == null) {
            drawable = ContextCompat.getDrawable(this, R.drawable.app_icon)!!
        }
        val drawableBitmap = drawable as BitmapDrawable
        val smallIcon = drawableBitmap.bitmap


        var largeImage: Bitmap? = bitmap
        if (bitmap.toString().isEmpty()) {
            largeImage = smallIcon
        }

        // The second setDefaults(DEFAULT_ALL) replaces DEFAULT_SOUND, and the BigTextStyle set
        // here is overridden by the BigPictureStyle below. PRIORITY_MAX governs ranking on these
        // releases, where no channel applies.
        val builder = Notification.Builder(context).setDefaults(Notification.DEFAULT_SOUND)
            .setAutoCancel(true).setSmallIcon(R.drawable.ic_notifications).setLargeIcon(largeImage)
            .setDefaults(Notification.DEFAULT_ALL).setContentTitle(title).setContentText(body)
            .setStyle(Notification.BigTextStyle()).setPriority(Notification.PRIORITY_MAX)
            .setContentIntent(pendingIntent).setSound(soundUri)
        val notification: Notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notification = builder.setLargeIcon(largeImage)
                .setStyle(Notification.BigPictureStyle().bigPicture(largeImage)
                    .bigLargeIcon(largeImage).showBigPictureWhenCollapsed(true))
                .build()
        } else {
            notification = builder.setLargeIcon(largeImage)
                .setStyle(Notification.BigPictureStyle().bigPicture(largeImage)
                    .bigLargeIcon(largeImage))
                .build()
        }
        // Fixed id: each new notification replaces the one already shown.
        notificationManager.notify(Constant.notificationId, notification)
    }

    /**
     * Below-Oreo text-only builder, called when imageUrl is empty and SDK_INT is below 26.
     */
    private fun notificationBelowOreoWithoutImage(
        context: Context,
        title: String?,
        body: String?,
        url: String?,
    ) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(this@MyFirebaseMessagingService, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra(Constant.NOTIF_URL, url)
        val pendingIntent =
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val soundUri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        if (drawable == null) {
            drawable = ContextCompat.getDrawable(this, R.drawable.app_icon)!!
        }
        val drawableBitmap = drawable as BitmapDrawable
        val smallIcon = drawableBitmap.bitmap


        // Unlike in the image variant, BigTextStyle stays in effect here, so a long body can be
        // expanded.
        val builder = Notification.Builder(context).setDefaults(Notification.DEFAULT_SOUND)
            .setAutoCancel(true).setSmallIcon(R.drawable.ic_notifications).setLargeIcon(smallIcon)
            .setDefaults(Notification.DEFAULT_ALL).setContentTitle(title).setContentText(body)
            .setStyle(Notification.BigTextStyle()).setPriority(Notification.PRIORITY_MAX)
            .setContentIntent(pendingIntent).setSound(soundUri)
        // This shares its id with the image variant below Oreo.
        notificationManager.notify(Constant.notificationId, builder.build())

    }


}
