/*
 * Checks that launching MainActivity leaves a nais_session cookie and exactly one nais_app_token
 * cookie for the download area. It also checks that a later refresh swaps in a new token and
 * reloads a page in that area once. Finally, a launch with no portal running writes no cookie, yet
 * a later refresh still succeeds.
 */
package com.example.naisaplikacija

import android.os.Looper
import android.webkit.CookieManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.NaisPortal

@RunWith(RobolectricTestRunner::class)
class DownloadAuthTest {
    private val downloads = "https://reader.example/nais/preuzimanje/"
    private var portal: NaisPortal? = null

    @After fun stopPortal() { portal?.stop() }

    private fun cookies() = CookieManager.getInstance().getCookie(downloads)

    /**
     * single() throws unless exactly one token cookie is present, so every call also asserts there
     * is no duplicate.
     */
    private fun token() = Regex("nais_app_token=(\\w+)").findAll(cookies()).single().groupValues[1]

    private fun refresh() {
        // Advances the paused main looper's clock by eight minutes so delayed work due in that
        // span runs, then waits for the worker threads it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8))
        settle()
    }

    @Test fun launchAuthorizesDownloadsAndRefreshRenewsTheToken() {
        portal = NaisPortal(null, 1, "1.0")
        val webView = launch().get().webView()
        assertTrue(cookies(), Regex("nais_session=\\w+").containsMatchIn(cookies()))
        val first = token()
        assertEquals(0, shadowOf(webView).reloadInvocations)

        webView.loadUrl(downloads + "spisak")
        refresh()
        assertNotEquals(first, token())
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test fun portalDownWritesNoCookieAndTheNextRefreshStillRuns() {
        launch()
        assertNull(cookies())
        portal = NaisPortal(null, 1, "1.0")
        refresh()
        token()
    }
}
