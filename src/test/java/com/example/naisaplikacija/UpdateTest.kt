/*
 * Drives the update flow against a local NaisPortal that publishes one APK with its version code
 * and SHA-256. Launching should show the update dialog only for a newer, well-formed offer.
 * Accepting then downloads the APK into the cache and checks it. It then either starts the package
 * installer through a FileProvider content URI or sends the user to the unknown-sources setting. A
 * checksum mismatch deletes the file and shows a toast.
 */
package com.example.naisaplikacija

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.NaisPortal

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private val title = "Dostupno je ažuriranje"
    private var portal: NaisPortal? = null
    /**
     * Created on first use: 4096 bytes counting 0 to 255 and wrapping, named so the portal's link
     * ends in nais-2.0.apk.
     */
    private val apk by lazy { folder.newFile("nais-2.0.apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) } }

    @After fun stopPortal() { portal?.stop() }

    private fun publish(apk: File?, versionCode: Int) {
        portal?.stop()
        portal = NaisPortal(apk, versionCode, "2.0")
    }

    /** Publishes version 2, launches, and accepts the update with installs allowed or not. */
    private fun acceptUpdate(installsAllowed: Boolean, whileDownloading: () -> Unit = {}, beforeAccepting: () -> Unit = {}): MainActivity {
        publish(apk, 2)
        val activity = launch().get()
        // Set before the click, so the acceptance sees the chosen permission.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(installsAllowed)
        // Runs after launch, when version.json has already been served with the checksum of the
        // original bytes, so changes made here affect only the download.
        beforeAccepting()
        compose.onNodeWithText("Prihvati ažuriranje").performClick()
        // Runs before settle, while the download is still under way.
        whileDownloading()
        settle()
        return activity
    }

    @Test fun newerVersionShowsDialogAndLaterClosesIt() {
        publish(apk, 2)
        launch()
        compose.onNodeWithText(title).assertExists()
        compose.onNodeWithText("Nova verzija 2.0 je dostupna. Želite li da je preuzmete i instalirate?").assertExists()
        compose.onNodeWithText("Kasnije").performClick()
        compose.onNodeWithText(title).assertDoesNotExist()
    }

    @Test fun noDialogUnlessANewerVersionPassesTheChecks() {
        publish(apk, 1)
        launch()
        compose.onNodeWithText(title).assertDoesNotExist()
        // A null APK makes version.json answer 404, which must not raise the dialog either.
        publish(null, 2)
        launch()
        compose.onNodeWithText(title).assertDoesNotExist()

        // Uppercase hex of the right length. As the last answer in the loop, it is the one
        // expected to raise the dialog. Each rejected copy changes one field: another host, plain
        // HTTP, a non-.apk path, no checksum, or 64 characters ending in non-hex zz.
        val valid = JSONObject().put("versionCode", 2).put("versionName", "2.0")
            .put("apkUrl", "https://reader.example/nais/updates/nais.apk").put("sha256", "AB".repeat(32))
        val rejected = listOf(
            JSONObject(valid.toString()).put("apkUrl", "https://portal.example/nais/updates/nais.apk"),
            JSONObject(valid.toString()).put("apkUrl", "http://reader.example/nais/updates/nais.apk"),
            JSONObject(valid.toString()).put("apkUrl", "https://reader.example/nais/updates/nais.zip"),
            JSONObject(valid.toString()).apply { remove("sha256") },
            JSONObject(valid.toString()).put("sha256", "ab".repeat(31) + "zz")
        )
        for (answer in rejected + valid) {
            // Replaces the portal's version.json handler with one that returns this answer.
            portal!!.server.removeContext("/nais/updates/version.json")
            portal!!.server.createContext("/nais/updates/version.json") { exchange ->
                val body = answer.toString().toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            launch()
            // Identity comparison, so only the valid object is skipped here; its dialog is checked
            // after the loop.
            if (answer !== valid) compose.onNodeWithText(title).assertDoesNotExist()
        }
        compose.onNodeWithText(title).assertExists()
    }

    @Test fun acceptedUpdateIsVerifiedAndHandedToTheInstaller() {
        val served = CountDownLatch(1)
        val activity = acceptUpdate(installsAllowed = true, beforeAccepting = {
            // The APK is held back until the dialog has been checked mid-download.
            portal!!.server.removeContext("/nais/updates/")
            portal!!.server.createContext("/nais/updates/") { exchange ->
                served.await()
                exchange.sendResponseHeaders(200, apk.length())
                exchange.responseBody.use { it.write(apk.readBytes()) }
            }
        }, whileDownloading = {
            compose.onNodeWithText("Preuzimanje…").assertIsNotEnabled()
            compose.onNodeWithText("Kasnije").assertIsNotEnabled()
            served.countDown()
        })
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("content://com.example.naisaplikacija.fileprovider/updates/nais-update.apk"), intent.data)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // Masked, since the intent may carry other flags too.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertArrayEquals(apk.readBytes(), File(activity.cacheDir, "nais-update.apk").readBytes())
        compose.onNodeWithText(title).assertDoesNotExist()
    }

    @Test fun installsNotAllowedOpenTheSettings() {
        val activity = acceptUpdate(installsAllowed = false)
        assertEquals("Dozvolite instaliranje aplikacija za NAIS, pa ponovo prihvatite ažuriranje.", ShadowToast.getTextOfLatestToast())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals(Uri.parse("package:com.example.naisaplikacija"), intent.data)
    }

    @Test fun apkNotMatchingItsChecksumIsDropped() {
        // Zero bytes replace the file after launch, so the download no longer matches the
        // announced checksum.
        val activity = acceptUpdate(installsAllowed = true, beforeAccepting = { apk.writeBytes(ByteArray(4096)) })
        assertEquals("Ažuriranje nije preuzeto: Provera APK fajla nije uspela.", ShadowToast.getTextOfLatestToast())
        assertFalse(File(activity.cacheDir, "nais-update.apk").exists())
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
