/*
 * Stand-in for React Native's bridge types. JavaScript hands a Promise and ReadableArray to each
 * call; here a test plays JavaScript and hands in its own.
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

interface NativeModule {
    fun getName(): String
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

class ReactApplicationContext(base: Context) : ContextWrapper(base)

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}

interface ReadableArray {
    fun size(): Int
    fun getString(index: Int): String?
}
