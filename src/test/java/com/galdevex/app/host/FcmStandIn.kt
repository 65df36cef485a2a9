/*
 * A Robolectric shadow of FirebaseMessaging, with helpers that drive the app's
 * MyFirebaseMessagingService. The shadowed getToken and subscribeToTopic answer from the
 * companion's serverToken and topics, which tests set or read and which ShopApi's before restores
 * through reset. deliver and refreshToken create the service through Robolectric and call its
 * callbacks.
 */
package com.galdevex.app.host

import com.galdevex.app.utils.MyFirebaseMessagingService
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.IOException

/**
 * Stand-in for the Firebase Cloud Messaging server, a host that can't be had here (tests and the
 * start only). It shadows the real FirebaseMessaging library's calls to that server: it hands out
 * a token, accepts topic subscriptions, and delivers data messages to the app's messaging service
 * the way FCM does, on a worker thread of its own.
 */
@Implements(FirebaseMessaging::class)
class FcmStandIn {
    /** No background sync with the server that isn't here. */
    @Implementation
    fun isAutoInitEnabled(): Boolean = false

    /**
     * Tasks.forResult and forException give completed tasks, so the app's listeners get the
     * outcome without waiting.
     */
    @Implementation
    fun getToken(): Task<String> =
        serverToken?.let { Tasks.forResult(it) } ?: Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))

    @Implementation
    fun subscribeToTopic(topic: String): Task<Void> {
        // topics is a list, so subscribing twice records the topic twice.
        topics += topic
        return Tasks.forResult(null)
    }

    companion object {
        /** The token the server hands out; null makes the fetch fail. */
        @JvmStatic
        var serverToken: String? = "fcm-token-1"

        @JvmStatic
        val topics = mutableListOf<String>()

        fun reset() {
            serverToken = "fcm-token-1"
            topics.clear()
        }

        /** The app's messaging service, created as Android creates a service. */
        private fun service() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

        /** Hands the service a data message, as FCM does, on a worker thread. */
        fun deliver(data: Map<String, String>) {
            // service() builds and creates a new service object on each call, so nothing held in
            // one object carries over to the next call.
            val service = service()
            val message = RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build()
            var failure: Throwable? = null
            // A throw on the worker is kept and rethrown after join, so it fails the test on the
            // test thread. join also makes the service's work visible to the assertions that
            // follow deliver.
            val worker = Thread { try { service.onMessageReceived(message) } catch (e: Throwable) { failure = e } }
            worker.start()
            worker.join()
            failure?.let { throw it }
        }

        /** A new token, as FCM hands it to the service. */
        fun refreshToken(newToken: String) = service().onNewToken(newToken)
    }
}
