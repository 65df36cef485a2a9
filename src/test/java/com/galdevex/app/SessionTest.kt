/*
 * Checks that Session's values start at their defaults and survive a fresh Paper.init, that null
 * writes change nothing, and that destroySession keeps the permanent book.
 */
package com.galdevex.app

import com.galdevex.app.utils.Session
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class SessionTest {
    @get:Rule
    val api = ShopApi()

    /**
     * The six values come in a fixed order, so one list comparison checks them all.
     */
    private fun values() = listOf(Session.isFirstLaunch, Session.isVoiceSearchLoaded, Session.fcmToken,
        Session.isToastShown, Session.isFCMTokenRegistered, Session.appIconName)

    @Test
    fun valuesStartAtTheirDefaultsPersistAndAreNotClearedByNull() {
        assertEquals(listOf<Any?>(true, false, "", 0L, false, ""), values())
        Session.isFirstLaunch = false
        Session.isVoiceSearchLoaded = true
        Session.fcmToken = "fcm-token-3"
        Session.isToastShown = 1L
        Session.isFCMTokenRegistered = true
        Session.appIconName = "SplashActivityAliasTen"
        // A null write leaves the stored value as it was, so the token, icon name and first-launch
        // flag keep what was set above.
        Session.fcmToken = null
        Session.appIconName = null
        Session.isFirstLaunch = null
        // Initializing Paper again makes the reads come from storage.
        Paper.init(RuntimeEnvironment.getApplication())
        assertEquals(listOf<Any?>(false, true, "fcm-token-3", 1L, true, "SplashActivityAliasTen"), values())
    }

    @Test
    fun destroySessionKeepsThePermanentBook() {
        Session.isFirstLaunch = false
        Session.isVoiceSearchLoaded = true
        Session.fcmToken = "fcm-token-3"
        Session.appIconName = "SplashActivityAliasTen"
        // destroySession resets the other values but keeps the token and the icon name, which the
        // permanent book holds.
        Session.destroySession()
        assertEquals(listOf<Any?>(true, false, "fcm-token-3", 0L, false, "SplashActivityAliasTen"), values())
    }
}
