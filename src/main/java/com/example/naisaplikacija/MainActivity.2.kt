/*
 * Shows the site in a single WebView inside a Compose screen, with a thin progress bar above it
 * while pages load. The WebView is created once and remembered. It is configured inside the
 * AndroidView factory and destroyed when the composable leaves the composition. Its clients write
 * back into two pieces of Compose state: load progress, which drives the bar, and whether history
 * exists, which turns the back handler on or off. Off-site links go to another app, and file
 * downloads become PendingDownload values passed to the caller rather than fetched here.
 */
package com.example.naisaplikacija

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.view.ViewParent
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

private const val NAIS_DOWNLOADS = "https://reader.example/nais/preuzimanje/"
/**
 * Start page, loaded on a fresh start and whenever saved state can't be restored.
 */
private const val NAIS_HOME = "https://reader.example/nais/"
private const val UPDATE_HOST = "reader.example"
private const val UPDATE_INFO_URL = "https://reader.example/nais/updates/version.json"
private const val WEB_VIEW_STATE = "nais_web_view_state"

/**
 * Takes the Bundle saved by a previous instance, a callback that receives the configured WebView,
 * and a callback for each download the page starts.
 */
@Composable
private fun NaisWebScreen(
    savedState: Bundle?,
    onWebViewCreated: (WebView) -> Unit,
    onDownload: (PendingDownload) -> Unit
) {
    val context: Context = LocalContext.current
    // remember keeps the same WebView across recompositions, so page history and the listeners set
    // in the factory survive them; a new one is made only when this composable re-enters
    // composition.
    val webView: WebView = remember { WebView(context) }
    // Latest percentage from onProgressChanged, 0 to 100; it starts at 0 so the bar shows before
    // the first callback.
    var progress: Int by remember { mutableIntStateOf(0) }
    var canGoBack: Boolean by remember { mutableStateOf(false) }

    // Enabled only while the WebView has history, so a back press on the first page falls through
    // to the system. canGoBack is refreshed right after goBack so the handler disables itself once
    // history runs out.
    BackHandler(enabled = canGoBack) {
        webView.goBack()
        canGoBack = webView.canGoBack()
    }

    // Keyed on the remembered WebView, so this cleanup runs once when the screen leaves
    // composition. It detaches the view from its parent, stops any load, then destroys it, after
    // which the WebView must not be used again.
    DisposableEffect(webView) {
        return@DisposableEffect onDispose {
            val parent: ViewParent? = webView.parent
            if (parent is ViewGroup) {
                parent.removeView(webView)
            }
            webView.stopLoading()
            webView.destroy()
        }
    }

    Scaffold(
        modifier = Modifier
            .fillMaxSize(),
        content = { innerPadding: PaddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues = innerPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The bar is hidden once progress reaches 100; a progress of 45 draws as 0.45f of
                // the width.
                if (progress < 100) {
                    LinearProgressIndicator(
                        progress = { (progress.toFloat() / 100.0f) },
                        modifier = Modifier
                            .fillMaxWidth()
                    )
                }
                // weight(1f) gives the WebView whatever height is left below the bar, so the page
                // area grows when the bar disappears.
                Box(modifier = Modifier.fillMaxSize().weight(1.0f), contentAlignment = Alignment.TopStart, propagateMinConstraints = false) {
                    // The factory ignores its own Context and returns the remembered WebView. A
                    // View can have only one parent, and adding one that is still attached throws,
                    // so the WebView is detached before being returned.
                    AndroidView(
                        factory = { _: Context ->
                            val parent: ViewParent? = webView.parent
                            if (parent is ViewGroup) {
                                parent.removeView(webView)
                            }

                            webView.settings.javaScriptEnabled = true
                            webView.settings.domStorageEnabled = true
                            webView.settings.setSupportMultipleWindows(false)
                            webView.settings.javaScriptCanOpenWindowsAutomatically = false

                            val cookieManager = CookieManager.getInstance()
                            cookieManager.setAcceptCookie(true)
                            cookieManager.setAcceptThirdPartyCookies(webView, true)

                            webView.webViewClient = object : WebViewClient() {
                                override fun shouldOverrideUrlLoading(
                                    view: WebView,
                                    request: WebResourceRequest
                                ): Boolean {
                                    val uri: Uri = request.url
                                    val host: String = uri.host.orEmpty().lowercase()
                                    val isNaisHost =
                                        host == "reader.example" ||
                                            host.endsWith(".reader.example")
                                    // Returning false lets the WebView load the URL itself; about:
                                    // URLs such as about:blank stay inside too.
                                    if (isNaisHost || uri.scheme == "about") {
                                        return false
                                    }
                                    // Links outside the site are handed to an external app.
                                    try {
                                        context.startActivity(
                                            Intent(
                                                "android.intent.action.VIEW",
                                                uri
                                            )
                                        )
                                    } catch (e: Exception) {
                                        // If no app can handle the link, or starting it throws, a
                                        // short toast is shown instead.
                                        Toast.makeText(
                                            context,
                                            "Nije moguće otvoriti ovu vezu.",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                    // true marks the navigation as handled, so the WebView stays
                                    // on its current page even when no app opened the link.
                                    return true
                                }

                                override fun onPageStarted(
                                    view: WebView,
                                    url: String?,
                                    favicon: Bitmap?
                                ) {
                                    // History changes at navigation start and end, so both hooks
                                    // refresh the flag that enables the back handler.
                                    canGoBack = view.canGoBack()
                                }

                                override fun onPageFinished(
                                    view: WebView,
                                    url: String?
                                ) {
                                    canGoBack = view.canGoBack()
                                }
                            }
                            webView.webChromeClient = object : WebChromeClient() {
                                override fun onProgressChanged(
                                    view: WebView,
                                    newProgress: Int
                                ) {
                                    // Written from the WebView callback into Compose state, which
                                    // recomposes the column and updates or hides the bar.
                                    progress = newProgress
                                }
                            }
                            webView.setDownloadListener(DownloadListener { url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, _: Long ->
                                val fileName = URLUtil.guessFileName(
                                    url,
                                    contentDisposition,
                                    mimetype
                                )
                                // Cookies for the download URL are read here so the session can
                                // travel with the download; getCookie gives null when none are
                                // stored.
                                val cookies = CookieManager.getInstance().getCookie(url)
                                // A missing MIME type falls back to application/octet-stream, and
                                // the content length is ignored.
                                val download = PendingDownload(
                                    url = url!!,
                                    fileName = fileName!!,
                                    mimeType = mimetype
                                        ?: "application/octet-stream",
                                    userAgent = userAgent,
                                    cookies = cookies
                                )
                                // The download is only described here and handed to the caller;
                                // the WebView itself doesn't fetch the file.
                                onDownload(download)
                            })

                            onWebViewCreated(webView)
                            if (savedState != null) {
                                // restoreState returns null when the Bundle can't be restored, and
                                // then the home page is loaded as on a fresh start.
                                val restored = webView.restoreState(savedState)
                                if (restored == null) {
                                    webView.loadUrl(NAIS_HOME)
                                }
                            } else {
                                webView.loadUrl(NAIS_HOME)
                            }
                            webView
                        },
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    )
}
