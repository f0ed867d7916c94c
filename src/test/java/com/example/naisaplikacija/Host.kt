/*
 * Helpers for running MainActivity under Robolectric, shared by the start and the tests.
 */
package com.example.naisaplikacija

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the main looper until the app's own worker threads (plain Thread-N) end, at most 20 s. */
fun settle() {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        val busy = Thread.getAllStackTraces().keys.any { it.isAlive && it.name.matches(Regex("Thread-\\d+")) }
        if (!busy || System.currentTimeMillis() > deadline) break
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** The screen's WebView, found in the activity's view tree. */
fun Activity.webView(): WebView = findWebView(window.decorView)!!

private fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}

/**
 * Starts MainActivity as the app does and lets its start-up work finish. Each test has its own
 * data folder, so FileProvider's roots, cached for the process, are dropped first.
 */
fun launch(): ActivityController<MainActivity> {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { settle() }
}
