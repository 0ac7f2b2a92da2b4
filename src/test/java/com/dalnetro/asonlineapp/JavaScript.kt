/*
 * The topics getter starts the application's host and looks the module up by name. call hands a
 * module method a Promise and blocks until JavaScript's side settles it, and array wraps plain
 * strings as the ReadableArray those methods take.
 */
package com.dalnetro.asonlineapp

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment

/** Plays JavaScript: finds "NotificationTopics" through the app's running host and awaits each call. */
object JavaScript {
    /**
     * start is called on every read, but it builds the modules only while none exist, so every
     * read returns the same module instance.
     */
    val topics: NotificationTopicsModule
        get() = (RuntimeEnvironment.getApplication() as MainApplication).reactHost
            .apply { start() }
            .getNativeModule("NotificationTopics") as NotificationTopicsModule

    fun call(method: NotificationTopicsModule.(Promise) -> Unit): Any? {
        val settled = CompletableFuture<Any?>()
        topics.method(object : Promise {
            override fun resolve(value: Any?) {
                settled.complete(value)
            }

            override fun reject(code: String, message: String?, throwable: Throwable?) {
                settled.completeExceptionally(IllegalStateException(code, throwable))
            }
        })
        // resolve completes with the value. reject fails with an IllegalStateException whose
        // message is the code, which get rethrows wrapped in ExecutionException. A promise that is
        // never settled ends in TimeoutException after 5 seconds.
        return settled.get(5, TimeUnit.SECONDS)
    }

    /**
     * Only size and getString are given; null items come back as null.
     */
    fun array(vararg items: String?) = object : ReadableArray {
        override fun size() = items.size

        override fun getString(index: Int) = items[index]
    }
}
