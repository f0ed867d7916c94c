package com.example.naisaplikacija

/**
 * A file download the page started, described for DownloadManager; cookies and userAgent are sent
 * as request headers when not null.
 */
data class PendingDownload(
    val url: String,
    val fileName: String,
    val mimeType: String,
    val userAgent: String?,
    val cookies: String?
)
