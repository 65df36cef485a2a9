/*
 * Keeps app state in Paper as key-value pairs split across two books. The "Session" book holds the
 * first-launch and voice-search flags and is erased as a whole by destroySession. The "permanent"
 * book holds the FCM token, its registration flag, isToastShown and the launcher icon alias, which
 * survive that call. Each property reads its book on every get with a fallback default and writes
 * on set. Setting null is ignored, so assigning null never clears a stored value.
 */
package com.galdevex.app.utils

import io.paperdb.Paper

object Session {
    private const val PERMANENT_BOOK: String = "permanent"
    private const val SESSION_BOOK: String = "Session"


    var isFirstLaunch: Boolean?
        get() = Paper.book(SESSION_BOOK).read("isFirstLaunch", true)
        set(value) {
            if (value != null) {
                Paper.book(SESSION_BOOK).write("isFirstLaunch", value)
            }
        }
    var isVoiceSearchLoaded: Boolean?
        get() = Paper.book(SESSION_BOOK).read("isVoiceSearchLoaded", false)
        set(value) {
            if (value != null) {
                Paper.book(SESSION_BOOK).write("isVoiceSearchLoaded", value)
            }
        }

    /**
     * Deletes only the Session book. Afterwards isFirstLaunch reads true and isVoiceSearchLoaded
     * reads false, their defaults.
     */
    fun destroySession(){
        Paper.book(SESSION_BOOK).destroy()
    }

    var fcmToken: String?
        get() = Paper.book(PERMANENT_BOOK).read<String>("fcm", "")
        set(value) {
            if (value != null) {
                Paper.book(PERMANENT_BOOK).write("fcm", value)
            }
        }


    /**
     * Holds a Long, not a Boolean, and defaults to 0 when unset.
     */
    var isToastShown :Long?
        get() = Paper.book(PERMANENT_BOOK).read<Long>("toastShown", 0)
        set(value) {
            if (value != null) {
                Paper.book(PERMANENT_BOOK).write("toastShown", value)
            }
        }


    var isFCMTokenRegistered: Boolean?
        get() = Paper.book(PERMANENT_BOOK).read<Boolean>("isFCMTokenRegistered", false)
        set(value) {
            if (value != null) {
                Paper.book(PERMANENT_BOOK).write("isFCMTokenRegistered", value)
            }
        }

    /**
     * Defaults to "", so the getter returns a string even before any icon alias is written.
     */
    var appIconName: String?
        get() = Paper.book(PERMANENT_BOOK).read<String>("appIconName","")!!
        set(value) {
            if (value != null) {
                Paper.book(PERMANENT_BOOK).write("appIconName", value)
            }
        }

}
