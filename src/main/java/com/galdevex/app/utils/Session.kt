package com.galdevex.app.utils

import io.paperdb.Paper

/**
 * Persists app state in Paper books. The "Session" book is wiped by destroySession; the
 * "permanent" book survives it. Getters return the given default for a key never written. Setters
 * ignore null, so assigning null never clears a stored value.
 */
object Session {
    private const val Permanent: String = "permanent"
    private const val Session: String = "Session"


    var isFirstLaunch: Boolean?
        get() = Paper.book("Session").read("isFirstLaunch", true)
        set(value) {
            if (value != null) {
                Paper.book("Session").write("isFirstLaunch", value)
            }
        }
    var isVoiceSearchLoaded: Boolean?
        get() = Paper.book("Session").read("isVoiceSearchLoaded", false)
        set(value) {
            if (value != null) {
                Paper.book("Session").write("isVoiceSearchLoaded", value)
            }
        }

    fun destroySession(){
        Paper.book("Session").destroy()
    }

    var fcmToken: String?
        get() = Paper.book("permanent").read<String>("fcm", "")
        set(value) {
            if (value != null) {
                Paper.book("permanent").write("fcm", value)
            }
        }


    /**
     * Stored as a Long; reads 0 when never written.
     */
    var isToastShown :Long?
        get() = Paper.book("permanent").read<Long>("toastShown", 0)
        set(value) {
            if (value != null) {
                Paper.book("permanent").write("toastShown", value)
            }
        }


    var isFCMTokenRegistered: Boolean?
        get() = Paper.book("permanent").read<Boolean>("isFCMTokenRegistered", false)
        set(value) {
            if (value != null) {
                Paper.book("permanent").write("isFCMTokenRegistered", value)
            }
        }

    /**
     * Reads "" when unset, so a missing key does not make the !! throw.
     */
    var appIconName: String?
        get() = Paper.book("permanent").read<String>("appIconName","")!!
        set(value) {
            if (value != null) {
                Paper.book("permanent").write("appIconName", value)
            }
        }

}
