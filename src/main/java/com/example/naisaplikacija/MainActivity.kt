/*
 * Hosts the NAIS web screen and adds three background jobs around it. The first is a one-shot
 * update check that can download an APK, verify its hash and hand it to the installer. The second
 * periodically writes cookie-based authentication for the download area into the WebView. The
 * third sends file downloads through the system DownloadManager. Network work runs on plain
 * threads, and each result is applied back on the main thread via runOnUiThread, so Compose state
 * and the WebView are touched only there.
 */
package com.example.naisaplikacija

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import com.example.naisaplikacija.ui.theme.NAISAplikacijaTheme
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

private const val NAIS_DOWNLOADS = "https://reader.example/nais/preuzimanje/"
/**
 * Start page, loaded on a fresh start and whenever saved state can't be restored.
 */
private const val NAIS_HOME = "https://reader.example/nais/"
private const val UPDATE_HOST = "reader.example"
private const val UPDATE_INFO_URL = "https://reader.example/nais/updates/version.json"
private const val WEB_VIEW_STATE = "nais_web_view_state"

class MainActivity : ComponentActivity() {
    /**
     * Set by the screen's ready callback and cleared in onDestroy; authenticateForDownloads
     * compares against it to drop results meant for a WebView that has since been replaced.
     */
    private var activeWebView: WebView? = null
    /**
     * Bound to the main looper, so the refresh runnable runs on the UI thread where the WebView
     * may be used.
     */
    private val authRefreshHandler = Handler(Looper.getMainLooper())
    /**
     * Prevents overlapping authorize calls: it is set before the worker starts and cleared in the
     * worker's runOnUiThread block, so a refresh that fires while one is running is skipped, not
     * queued.
     */
    @Volatile private var downloadAuthInProgress = false
    // Re-authenticates the active WebView for downloads every 8 minutes.
    private val authRefresh = object : Runnable {
        override fun run() {
            activeWebView?.let(::authenticateForDownloads)
            // Reposting unconditionally keeps the cycle alive even while activeWebView is null; 8
            // * 60_000L is 480,000 ms, and only onDestroy or a new ready callback removes it.
            authRefreshHandler.postDelayed(this, 8 * 60_000L)
        }
    }

    /**
     * Compose state; a non-null value shows the update dialog.
     */
    private var updateInfo by mutableStateOf<UpdateInfo?>(null)
    /**
     * True from the start of the APK download until its result is handled on the main thread; it
     * blocks dismissing the dialog and repeat presses.
     */
    private var updateInProgress by mutableStateOf(false)

    /**
     * Takes the stashed download and clears it before acting, so it runs at most once. If
     * permission is granted but nothing is pending, nothing happens; if it is denied, a toast is
     * shown and the download is dropped.
     */
    private val storagePermission: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val pending = pendingDownload
        pendingDownload = null
        if (granted && pending != null) {
            enqueueDownload(pending)
        } else if (!granted) {
            Toast.makeText(this, "Dozvola za preuzimanje nije odobrena.", Toast.LENGTH_LONG).show()
        }
    }
    /**
     * Only one download is kept, so a second request made before the permission result arrives
     * replaces the first.
     */
    private var pendingDownload: PendingDownload? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The update check starts before the UI is set; its result reaches the dialog later
        // through updateInfo.
        checkForUpdate()
        setContent {
            NAISAplikacijaTheme {
                // On each ready callback the WebView is authenticated at once and the refresh
                // timer is restarted; calling removeCallbacks first keeps only one refresh loop
                // pending even if the callback fires repeatedly.
                NaisWebScreen(
                    savedState = savedInstanceState?.getBundle(WEB_VIEW_STATE),
                    onWebViewCreated = { webView ->
                        activeWebView = webView
                        authenticateForDownloads(webView)
                        authRefreshHandler.removeCallbacks(authRefresh)
                        authRefreshHandler.postDelayed(authRefresh, 8 * 60_000L)
                    },
                    onDownload = ::downloadFile
                )

                // While a download runs, the dialog cannot be dismissed or confirmed again; it
                // stays open until the installer intent is sent or the user presses Kasnije.
                updateInfo?.let { info ->
                    AlertDialog(
                        onDismissRequest = { if (!updateInProgress) updateInfo = null },
                        title = { Text("Dostupno je ažuriranje") },
                        text = { Text("Nova verzija ${info.versionName} je dostupna. Želite li da je preuzmete i instalirate?") },
                        confirmButton = {
                            Button(onClick = { if (!updateInProgress) downloadAndInstallUpdate(info) }, enabled = !updateInProgress) {
                                Text(if (updateInProgress) "Preuzimanje…" else "Prihvati ažuriranje")
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { updateInfo = null }, enabled = !updateInProgress) { Text("Kasnije") }
                        }
                    )
                }
            }
        }
    }

    /**
     * Saves the WebView's state under the same key onCreate reads back into savedState; nothing is
     * saved if no WebView has been reported yet.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        activeWebView?.let { webView ->
            val state = Bundle()
            webView.saveState(state)
            outState.putBundle(WEB_VIEW_STATE, state)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Stops the refresh loop so no refresh runs after destroy; clearing activeWebView makes
        // any in-flight auth result get discarded.
        authRefreshHandler.removeCallbacks(authRefresh)
        activeWebView = null
        super.onDestroy()
    }

    /**
     * Any failure is swallowed by runCatching and leaves the dialog hidden: a non-200 response,
     * bad JSON, a missing field, a rejected URL or a rejected checksum. A dialog appears only when
     * the remote versionCode is greater than the installed one: remote 12 against installed 11
     * yields UpdateInfo, while 11 against 11 yields null.
     */
    private fun checkForUpdate() {
        Thread {
            val info = runCatching {
                val connection = (URL(UPDATE_INFO_URL).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000
                    readTimeout = 8000
                }
                try {
                    require(connection.responseCode == HttpURLConnection.HTTP_OK)
                    val metadata = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                    val remoteCode = metadata.getInt("versionCode")
                    val apkUrl = metadata.getString("apkUrl")
                    // A missing sha256 becomes an empty string, which then fails the 64-hex-digit
                    // check below, so metadata without a checksum is rejected.
                    val checksum = metadata.optString("sha256", "").lowercase()
                    val apkUri = Uri.parse(apkUrl)
                    // Only HTTPS links to an .apk on the update host are accepted.
                    require(
                        apkUri.scheme == "https" &&
                            apkUri.host == UPDATE_HOST &&
                            apkUri.path.orEmpty().endsWith(".apk", true)
                    )
                    // The value was lowercased above, so uppercase hex in the metadata still
                    // passes.
                    require(checksum.matches(Regex("[0-9a-f]{64}")))
                    val currentCode = packageManager.getPackageInfo(packageName, 0).versionCode
                    if (remoteCode > currentCode) {
                        UpdateInfo(metadata.getString("versionName"), apkUrl, checksum)
                    } else null
                } finally {
                    connection.disconnect()
                }
            }.getOrNull()
            runOnUiThread {
                // Skips the assignment if the activity is finishing by the time the check returns.
                if (!isFinishing && info != null) updateInfo = info
            }
        }.start()
    }

    /**
     * Downloads the APK into the cache directory, checks its SHA-256 against the expected hex
     * value and exposes it through a FileProvider URI; the fixed file name means each run
     * overwrites the previous download.
     */
    private fun downloadAndInstallUpdate(info: UpdateInfo) {
        updateInProgress = true
        Thread {
            val result = runCatching {
                val connection = (URL(info.apkUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000
                    readTimeout = 30000
                }
                val destination = File(cacheDir, "nais-update.apk")
                try {
                    require(connection.responseCode == HttpURLConnection.HTTP_OK)
                    // The file is written fully before hashing, and the connection is closed in
                    // finally even if copying throws.
                    connection.inputStream.use { input -> FileOutputStream(destination).use { output -> input.copyTo(output) } }
                } finally {
                    connection.disconnect()
                }
                // Reads the whole APK into memory and hex-encodes the digest as 64 lowercase
                // characters, two per byte via %02x.
                val actual = destination.readBytes().let { bytes ->
                    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                }
                // A mismatch deletes the file and throws, so the failure toast below shows this
                // message.
                if (info.sha256.isBlank() || !actual.equals(info.sha256, ignoreCase = true)) {
                    destination.delete()
                    throw IllegalArgumentException("Provera APK fajla nije uspela.")
                }
                // The authority must match a FileProvider declared under this name for the
                // package; otherwise getUriForFile throws and the update reports failure.
                FileProvider.getUriForFile(this, "$packageName.fileprovider", destination)
            }
            runOnUiThread {
                // Cleared before branching, so the dialog buttons re-enable after any outcome; on
                // success, updateInfo is cleared only when the installer intent is actually sent.
                updateInProgress = false
                result.onSuccess { uri ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
                        Toast.makeText(this, "Dozvolite instaliranje aplikacija za NAIS, pa ponovo prihvatite ažuriranje.", Toast.LENGTH_LONG).show()
                        startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
                    } else {
                        try {
                            updateInfo = null
                            startActivity(Intent(Intent.ACTION_VIEW).apply {
                                setDataAndType(uri, "application/vnd.android.package-archive")
                                // The installer gets read access to the content URI only through
                                // this flag.
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            })
                        } catch (_: Exception) {
                            Toast.makeText(this, "Android nije mogao da pokrene instalaciju ažuriranja.", Toast.LENGTH_LONG).show()
                        }
                    }
                }
                result.onFailure {
                    Toast.makeText(this, "Ažuriranje nije preuzeto: ${it.message ?: "proverite internet vezu"}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Calls NaisDownloadAuth.authorize off the main thread and stores the returned session and
     * token as cookies scoped to the download path; returns early while a previous call is running
     * or the activity is finishing.
     */
    private fun authenticateForDownloads(webView: WebView) {
        if (downloadAuthInProgress || isFinishing) return
        downloadAuthInProgress = true
        Thread {
            val authorization = runCatching { NaisDownloadAuth.authorize() }.getOrNull()
            runOnUiThread {
                downloadAuthInProgress = false
                // A failed authorize, a finishing activity, or a WebView that is no longer the
                // active one ends here with no cookies written.
                if (authorization == null || isFinishing || activeWebView !== webView) return@runOnUiThread
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)
                val sessionCookie = "${authorization.sessionCookie}; Path=/nais/preuzimanje/; Secure; HttpOnly; SameSite=Lax"
                // Max-Age=600 is 10 minutes, longer than the 8-minute refresh period, so while the
                // loop runs a new token is set before the old one expires.
                val tokenCookie = "nais_app_token=${authorization.token}; Path=/nais/preuzimanje/; Secure; HttpOnly; SameSite=Lax; Max-Age=600"
                // The token cookie is set only in the session cookie's completion callback, and
                // flush and reload follow only the token cookie, so the page reloads after both
                // are in place, and only if the WebView is already inside the download path.
                cookieManager.setCookie(NAIS_DOWNLOADS, sessionCookie) {
                    cookieManager.setCookie(NAIS_DOWNLOADS, tokenCookie) {
                        cookieManager.flush()
                        val currentUrl = webView.url.orEmpty()
                        if (currentUrl.startsWith(NAIS_DOWNLOADS)) webView.reload()
                    }
                }
            }
        }.start()
    }

    /**
     * Passed to the screen as onDownload. On Android 9 and below, writing to public Downloads
     * needs WRITE_EXTERNAL_STORAGE, so without it the download is stashed and the permission
     * requested; later versions enqueue directly.
     */
    fun downloadFile(download: PendingDownload) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingDownload = download
            storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            enqueueDownload(download)
        }
    }

    private fun enqueueDownload(download: PendingDownload) {
        try {
            // Saves under the public Downloads directory with the given file name and a
            // notification that stays after completion.
            val request = DownloadManager.Request(Uri.parse(download.url))
                .setTitle(download.fileName)
                .setDescription("Preuzimanje iz NAIS aplikacije")
                .setMimeType(download.mimeType)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, download.fileName)
            // Either header is skipped when null, so the download request carries only the cookie
            // and user agent the caller supplied.
            download.cookies?.let { request.addRequestHeader("Cookie", it) }
            download.userAgent?.let { request.addRequestHeader("User-Agent", it) }
            val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            Toast.makeText(this, "Preuzimanje je počelo: ${download.fileName}", Toast.LENGTH_LONG).show()
        } catch (_: Exception) {
            Toast.makeText(this, "Preuzimanje nije moglo da počne.", Toast.LENGTH_LONG).show()
        }
    }
}

/*
 * Shows the site in a single WebView inside a Compose screen, with a thin progress bar above it
 * while pages load. The WebView is created once and remembered. It is configured inside the
 * AndroidView factory and destroyed when the composable leaves the composition. Its clients write
 * back into two pieces of Compose state: load progress, which drives the bar, and whether history
 * exists, which turns the back handler on or off. Off-site links go to another app, and file
 * downloads become PendingDownload values passed to the caller rather than fetched here.
 */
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
    val context = LocalContext.current
    // remember keeps the same WebView across recompositions, so page history and the listeners set
    // in the factory survive them; a new one is made only when this composable re-enters
    // composition.
    val webView = remember { WebView(context) }
    // Latest percentage from onProgressChanged, 0 to 100; it starts at 0 so the bar shows before
    // the first callback.
    var progress by remember { mutableIntStateOf(0) }
    var canGoBack by remember { mutableStateOf(false) }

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
        onDispose {
            val parent = webView.parent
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
        content = { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {
                // The bar is hidden once progress reaches 100; a progress of 45 draws as 0.45f of
                // the width.
                if (progress < 100) {
                    LinearProgressIndicator(
                        progress = { progress / 100f },
                        modifier = Modifier
                            .fillMaxWidth()
                    )
                }
                // weight(1f) gives the WebView whatever height is left below the bar, so the page
                // area grows when the bar disappears.
                Box(modifier = Modifier.fillMaxSize().weight(1f)) {
                    // The factory ignores its own Context and returns the remembered WebView. A
                    // View can have only one parent, and adding one that is still attached throws,
                    // so the WebView is detached before being returned.
                    AndroidView(
                        factory = {
                            val parent = webView.parent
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
                                    val uri = request.url
                                    val host = uri.host.orEmpty().lowercase()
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
                                                Intent.ACTION_VIEW,
                                                uri
                                            )
                                        )
                                    } catch (_: Exception) {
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
                            webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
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
                                    fileName = fileName,
                                    mimeType = mimetype
                                        ?: "application/octet-stream",
                                    userAgent = userAgent,
                                    cookies = cookies
                                )
                                // The download is only described here and handed to the caller;
                                // the WebView itself doesn't fetch the file.
                                onDownload(download)
                            }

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
