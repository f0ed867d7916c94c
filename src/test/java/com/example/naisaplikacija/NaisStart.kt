/*
 * The start (README): launches MainActivity under Robolectric beside the NAIS portal stand-in,
 * which publishes the APK given as -Dnais.apk, -Dnais.versionCode and -Dnais.versionName, and
 * prints what the screen shows. It asserts nothing and is not part of the test run.
 */
package com.example.naisaplikacija

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.NaisPortal

@RunWith(RobolectricTestRunner::class)
class NaisStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val portal = NaisPortal(
            System.getProperty("nais.apk")?.let(::File),
            Integer.getInteger("nais.versionCode", 1),
            System.getProperty("nais.versionName", "1.0")
        )
        try {
            val activity = launch().get()
            println("WebView: ${shadowOf(activity.webView()).lastLoadedUrl}")
            val texts = compose.onAllNodes(hasAnyAncestor(isDialog()) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                .fetchSemanticsNodes()
            if (texts.isEmpty()) println("Update dialog: none")
            texts.forEachIndexed { index, node ->
                val text = node.config[SemanticsProperties.Text].joinToString("")
                val label = if (node.config.getOrNull(SemanticsProperties.Role) == Role.Button) "button" else if (index == 0) "title" else "text"
                println("Update dialog $label: $text")
            }
        } finally {
            portal.stop()
        }
    }
}
