package com.example.naisaplikacija

/**
 * A newer version offered by the update check: its name for the dialog, the APK's HTTPS link and
 * the APK's SHA-256 as 64 lowercase hex digits.
 */
data class UpdateInfo(val versionName: String, val apkUrl: String, val sha256: String)
