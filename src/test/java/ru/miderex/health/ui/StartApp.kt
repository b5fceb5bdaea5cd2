/*
 * Boots the app from its launcher intent under Robolectric and prints one health screen's visible
 * content, without asserting anything about it.
 */
package ru.miderex.health.ui

import android.content.Intent
import android.webkit.CookieManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.miderex.health.stub.ClientApiStub

/**
 * The app's start under its host, Robolectric (left out of the default test run):
 * `mvn -q test -Dtest=StartApp -Dscreen=form|measurements|posture`.
 * Starts the client API stand-in, signs in on the portal (its session cookie), starts the launcher,
 * opens HealthActivity on the screen as HealthBridge does, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() = ClientApiStub().use { api ->
        System.setProperty("miderex.api.origin", api.origin)
        // The cookie goes on the portal origin, the same place ScreensTest puts it, so
        // HealthActivity is signed in.
        CookieManager.getInstance().setCookie(HealthBridge.ORIGIN, "${ClientApiStub.COOKIE}=demo")
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // getLaunchIntentForPackage resolves the launcher declared in the manifest; the !! fails
        // the run if there is none.
        ActivityScenario.launch<PortalActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use { portal ->
            val screen = System.getProperty("screen", "form")
            portal.onActivity { println("Портал: ${it.javaClass.simpleName}; экран: $screen") }
            ActivityScenario.launch<HealthActivity>(Intent(app, HealthActivity::class.java).putExtra(HealthActivity.EXTRA_SCREEN, screen)).use {
                // Waits up to 10 seconds until no node is described as "Загрузка", so the print
                // shows loaded content or an error, not the spinner.
                compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Загрузка").fetchSemanticsNodes().isEmpty() }
                compose.waitForIdle()
                println(shown())
            }
        }
    }

    /** The texts, fields and image descriptions on the screen, one a line. */
    private fun shown(): String =
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.EditableText).let { if (it == null) emptyList() else listOf("[${it.text}]") } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" }
        }.joinToString("\n")
}
