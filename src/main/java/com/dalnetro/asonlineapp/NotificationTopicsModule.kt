/*
 * Bridge methods that JavaScript calls to save notification preferences through
 * NotificationPreferences and to keep FCM topic subscriptions matching those preferences. Because
 * every call is queued on one executor thread, calls finish in the order they arrive. Each call
 * settles its promise with true, or with a code-specific rejection carrying the exception.
 */
package com.dalnetro.asonlineapp

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import app.NotificationPreferences
import java.util.concurrent.Executors

/**
 * Persists Results per-game toggles and FCM topic subscriptions.
 * All work runs on a single background executor, off the JS thread.
 */
class NotificationTopicsModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Having one worker thread means a later syncTopics can't overtake an earlier one.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun getName(): String = NAME

    @ReactMethod
    fun syncTopics(
        main: Boolean,
        game: Boolean,
        starline: Boolean,
        jackpot: Boolean,
        promise: Promise,
    ) {
        // Preferences are saved before any subscription change. If one topic fails, the saved
        // preferences stay, later topics are not tried, and the promise is rejected.
        executor.execute {
            try {
                NotificationPreferences.saveTopicPreferences(
                    reactContext,
                    main,
                    game,
                    starline,
                    jackpot,
                )

                val fm = FirebaseMessaging.getInstance()
                // Each flag maps to one topic; market_result, starline_results and jackpot_result
                // are the same topic names the messaging service's isTopicEnabled checks for
                // results.
                setTopic(fm, "annoucements", main)
                setTopic(fm, "market_result", game)
                setTopic(fm, "starline_results", starline)
                setTopic(fm, "jackpot_result", jackpot)

                Log.d(TAG, "Topics synced main=$main game=$game starline=$starline jackpot=$jackpot")
                promise.resolve(true)
            } catch (e: Exception) {
                Log.e(TAG, "syncTopics failed", e)
                promise.reject("TOPIC_SYNC_FAILED", e.message, e)
            }
        }
    }

    @ReactMethod
    fun syncDisabledGames(gameIds: ReadableArray, promise: Promise) {
        executor.execute {
            try {
                val disabled = mutableSetOf<String>()
                // Each id is trimmed and empty or null entries are dropped, and duplicates
                // collapse in the set. For example, [" 7", "7", ""] gives {"7"}, and an empty
                // array passes an empty set.
                for (i in 0 until gameIds.size()) {
                    val id = gameIds.getString(i)?.trim().orEmpty()
                    if (id.isNotEmpty()) {
                        disabled.add(id)
                    }
                }
                NotificationPreferences.setDisabledGames(reactContext, disabled)
                Log.d(TAG, "Disabled game ids synced count=${disabled.size}")
                promise.resolve(true)
            } catch (e: Exception) {
                Log.e(TAG, "syncDisabledGames failed", e)
                promise.reject("GAME_SYNC_FAILED", e.message, e)
            }
        }
    }

    @ReactMethod
    fun setGameEnabled(gameId: String, enabled: Boolean, promise: Promise) {
        executor.execute {
            try {
                NotificationPreferences.setGameEnabled(reactContext, gameId, enabled)
                promise.resolve(true)
            } catch (e: Exception) {
                Log.e(TAG, "setGameEnabled failed", e)
                promise.reject("GAME_TOGGLE_FAILED", e.message, e)
            }
        }
    }

    /**
     * Tasks.await blocks this executor thread until the subscribe or unsubscribe task finishes; a
     * failed task throws, and the exception reaches the caller's catch, which rejects the promise.
     */
    private fun setTopic(fm: FirebaseMessaging, topic: String, enabled: Boolean) {
        val task = if (enabled) {
            fm.subscribeToTopic(topic)
        } else {
            fm.unsubscribeFromTopic(topic)
        }
        Tasks.await(task)
        Log.d(TAG, if (enabled) "Subscribed $topic" else "Unsubscribed $topic")
    }

    companion object {
        /**
         * NAME is the name that JavaScript uses to look up this module.
         */
        const val NAME = "NotificationTopics"
        private const val TAG = "NotificationTopics"
    }
}
