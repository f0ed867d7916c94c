/*
 * Checks the WebView screen of MainActivity. It covers which URL a fresh or recreated activity
 * shows and which links stay in the WebView or go to other apps. It also covers how Back walks
 * history before closing and how page downloads become DownloadManager requests. No portal is
 * started here, so any cookie a test needs it sets itself.
 */
package com.example.naisaplikacija

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebScreenTest {
    private val home = "https://reader.example/nais/"

    @Test fun freshStartLoadsHome() {
        assertEquals(home, shadowOf(launch().get().webView()).lastLoadedUrl)
    }

    @Test fun recreatedActivityRestoresSavedStateOrLoadsHome() {
        val restorable = launch()
        // Gives the WebView a history entry, which recreate() is expected to carry through the
        // saved instance state.
        shadowOf(restorable.get().webView()).pushEntryToHistory("https://reader.example/nais/vesti")
        restorable.recreate()
        val restored = restorable.get().webView()
        assertEquals("https://reader.example/nais/vesti", shadowOf(restored).lastLoadedUrl)

        val unrestorable = launch()
        // This WebView has no history, so nothing is restored and home is expected instead.
        unrestorable.recreate()
        assertEquals(home, shadowOf(unrestorable.get().webView()).lastLoadedUrl)
    }

    @Test fun naisLinksStayInsideAndOthersGoOut() {
        val activity = launch().get()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        // Builds a main-frame GET request with a user gesture. False means the WebView loads the
        // URL itself; true means the app has handled it.
        fun open(url: String) = client.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertFalse(open("https://reader.example/nais/vesti"))
        // A mixed-case host with a www prefix is still expected to count as a NAIS link, as is
        // about:blank.
        assertFalse(open("https://www.Reader.example/"))
        assertFalse(open("about:blank"))
        assertNull(shadowOf(activity).nextStartedActivity)

        assertTrue(open("https://example.org/a"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://example.org/a"), intent.data)

        // Robolectric now throws ActivityNotFoundException for intents nothing resolves, yet the
        // link is still expected to count as handled, with a toast.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(open("https://example.org/b"))
        assertEquals("Nije moguće otvoriti ovu vezu.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun backWalksWebViewHistoryThenLeaves() {
        val activity = launch().get()
        val webView = activity.webView()
        shadowOf(webView).pushEntryToHistory(home)
        shadowOf(webView).pushEntryToHistory("https://reader.example/nais/vesti")
        // Reporting the finished page and settling lets the screen update its back handling from
        // the two-entry history before Back is pressed.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://reader.example/nais/vesti")
        settle()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        settle()
        // The count staying at 1 shows this press is expected to finish the activity rather than
        // go back again.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test fun pageDownloadsGoThroughDownloadManager() {
        val activity = launch().get()
        val listener = shadowOf(activity.webView()).downloadListener
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // With no Content-Disposition and no MIME type, the title is expected from the URL's last
        // segment and the type falls back to application/octet-stream. No cookie exists for this
        // URL, so only User-Agent is sent.
        listener.onDownloadStart("https://reader.example/javno/uputstvo.pdf", "NAIS-UA", null, null, 10)
        val plain = shadowOf(manager.getRequest(0))
        assertEquals("uputstvo.pdf", plain.title)
        assertEquals("application/octet-stream", plain.mimeType)
        assertEquals(listOf("User-Agent"), plain.requestHeaders.map { it.first })

        // A cookie in the download area, expected as the request's first header, before
        // User-Agent; the file name then comes from the quoted filename in Content-Disposition.
        CookieManager.getInstance().setCookie("https://reader.example/nais/preuzimanje/", "nais_session=abc")
        listener.onDownloadStart("https://reader.example/nais/preuzimanje/x?id=7", "NAIS-UA", "attachment; filename=\"izvestaj.pdf\"", "application/pdf", 10)
        val request = shadowOf(manager.getRequest(1))
        assertEquals("izvestaj.pdf", request.title)
        assertEquals("application/pdf", request.mimeType)
        assertEquals(listOf("Cookie" to "nais_session=abc", "User-Agent" to "NAIS-UA"), request.requestHeaders.map { it.first to it.second })
        assertEquals("Preuzimanje je počelo: izvestaj.pdf", ShadowToast.getTextOfLatestToast())
    }
}
