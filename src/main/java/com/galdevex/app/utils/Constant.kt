/*
 * Holds shared constants: a notification channel id and name, a notification id, and two key
 * strings.
 */
package com.galdevex.app.utils

object Constant {
    const val NOTIF_CHANNEL_ID = "1001"
    const val NOTIF_CHANNEL_NAME = "price_oye_channel"
    const val notificationId: Int = 4325
    const val NOTIF_URL = "NOTIF_URL"
    const val DEEP_LINK_URL = "DEEP_LINK_URL"
}
