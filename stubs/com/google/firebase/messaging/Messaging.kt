/*
 * Stand-in for Firebase Cloud Messaging's client, which talks only to Google Play services and
 * Google's servers. A test or a run plays FCM by handing a RemoteMessage to the service. The
 * topic calls keep the set of subscribed topics and return a real, completed Task.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val from: String?, val data: Map<String, String>, val notification: Notification?) {
    class Notification(val title: String?, val body: String?, val imageUrl: Uri?)
}

class FirebaseMessaging private constructor() {
    private val subscribed = ConcurrentHashMap.newKeySet<String>()

    val topics: Set<String> get() = subscribed.toSet()

    fun subscribeToTopic(topic: String): Task<Void?> {
        subscribed.add(topic)
        return Tasks.forResult(null)
    }

    fun unsubscribeFromTopic(topic: String): Task<Void?> {
        subscribed.remove(topic)
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
