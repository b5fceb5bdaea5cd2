/*
 * Drives HealthActivity screen by screen with Compose test actions under Robolectric, against a
 * ClientApiStub HTTP server whose origin goes in through the miderex.api.origin property. The
 * session is a cookie set on HealthBridge.ORIGIN, and its value picks which client's state the
 * server uses. HealthBridge's private pending reply proxy is swapped by reflection, so what the
 * bridge would post back lands in reports. Results are checked on the server with a separate
 * HealthApi over SecureTransport, apart from the screen's view model. After each test every
 * launched screen is closed first, then the server is stopped and the property cleared.
 */
package ru.miderex.health.ui

import android.content.Intent
import android.view.WindowManager
import android.webkit.CookieManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.webkit.JavaScriptReplyProxy
import java.net.URL
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.miderex.health.core.AnketaState
import ru.miderex.health.core.Capabilities
import ru.miderex.health.core.FormPolicy
import ru.miderex.health.core.HealthApi
import ru.miderex.health.core.HealthText
import ru.miderex.health.stub.ClientApiStub

/** Each screen's job through HealthActivity, SecureTransport and the client API stand-in. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A var because the server-down test replaces it with a new server on the same port.
     */
    private var stub = ClientApiStub()
    /** What HealthBridge posts back to the portal page. */
    private val reports = mutableListOf<String>()
    private val screens = mutableListOf<ActivityScenario<HealthActivity>>()

    @Before
    fun signIn() {
        System.setProperty("miderex.api.origin", stub.origin)
        signInAs("client")
        // Depends on HealthBridge keeping a field named pending; a rename breaks every test here
        // at setup.
        HealthBridge::class.java.getDeclaredField("pending").apply { isAccessible = true }.set(HealthBridge, object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) { reports += message }
            override fun postMessage(arrayBuffer: ByteArray) = Unit
        })
    }

    @After
    fun stop() {
        screens.forEach { it.close() }
        stub.close()
        System.clearProperty("miderex.api.origin")
    }

    /**
     * The cookie value names the client, so "stale-pep" and the default "client" get separate
     * server state.
     */
    private fun signInAs(client: String) = CookieManager.getInstance().setCookie(HealthBridge.ORIGIN, "${ClientApiStub.COOKIE}=$client")

    private fun open(screen: String) = ActivityScenario.launch<HealthActivity>(
        Intent(ApplicationProvider.getApplicationContext(), HealthActivity::class.java).putExtra(HealthActivity.EXTRA_SCREEN, screen)).also { screens += it }

    /**
     * Waits up to 10 seconds for any node containing the text and throws on timeout; substring
     * lets a phrase match a longer label.
     */
    private fun see(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for the node first, then scrolls to it, since long forms can put the button off
     * screen.
     */
    private fun tap(text: String, substring: Boolean = false) {
        see(text)
        compose.onNodeWithText(text, substring).performScrollTo().performClick()
    }

    /** The screen has finished itself; once the host destroys it, the page gets status. */
    private fun reported(screen: ActivityScenario<HealthActivity>, status: String) {
        // Checks that the screen has finished itself, then destroys it with close; reports must
        // then hold exactly one status.
        compose.waitForIdle()
        screen.onActivity { assertTrue(it.isFinishing) }
        screen.close()
        assertEquals(listOf(status), reports)
    }

    /**
     * A fresh client on each call, so checks read the server state and not what the screen holds.
     */
    private fun api() = HealthApi(SecureTransport())

    @Test
    fun formIsSentOnceTheConsentsAndThePepAreTicked() {
        val screen = open("form")
        // Nothing is ticked yet, so the first send only shows the consents message.
        tap("Отправить")
        see(HealthText.NEED_CONSENTS)
        tap("обработку сведений о здоровье", substring = true)
        tap("анкету видят мои тренеры", substring = true)
        // A rotation keeps what is typed.
        screen.recreate()
        tap("Отправить")
        see(HealthText.NEED_PEP)
        tap("простой электронной подписью", substring = true)
        tap("Отправить")
        tap("Готово")
        reported(screen, "done")
        assertEquals(AnketaState.FILLED, api().form().state)
    }

    @Test
    fun declineIsSent() {
        open("form")
        tap("Не хочу отвечать")
        see("Записали")
        assertEquals(AnketaState.DECLINED, api().form().state)
    }

    @Test
    fun declinedFormIsWithdrawn() {
        // A decline is stored first so the form has something to withdraw.
        api().submit(FormPolicy.declineBody())
        open("form")
        tap("Отозвать анкету")
        see("Анкета отозвана.")
        assertEquals(AnketaState.REVOKED, api().form().state)
    }

    @Test
    fun measurementCardsShowTheTrendAndWhoEnteredIt() {
        open("measurements")
        // The card shows the value with a dot, while the trend text below uses a comma.
        see("72.4 кг")
        see("Выше на 0,4 кг с 2026-10-01.")
        see("Внёс: тренер, 2026-11-01")
    }

    @Test
    fun manualMeasurementIsCheckedAddedAndListed() {
        open("measurements")
        tap("Добавить")
        see("Проверьте значение")
        // The first editable field is the value, and "70,5" is typed with a comma as the decimal
        // separator.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("70,5")
        tap("Добавить")
        // The new 70.5 is compared with the previous 72.4: 72.4 − 70.5 = 1.9, so the trend is
        // down.
        see("Ниже на 1,9 кг с 2026-11-01.")
        // The date is computed in the Europe/Moscow zone.
        see("Внёс: вы, ${LocalDate.now(ZoneId.of("Europe/Moscow"))}")
    }

    @Test
    fun ownLatestMeasurementIsDeleted() {
        // The client's own entry becomes the latest weight, so the screen offers to delete it;
        // afterwards two weights remain.
        api().addMetric(JSONObject().put("kind", "weight").put("value", 70.5))
        open("measurements")
        tap("Удалить")
        see("72.4 кг")
        assertEquals(2, api().metrics().series["weight"]?.size)
    }

    @Test
    fun postureShowsItsShotsAndReview() {
        open("posture")
        see("Осанка: лёгкий наклон таза вперёд")
        see("Разбор неполный")
        see("тренер добавит упражнения")
        // Exactly one image has this description.
        assertEquals(1, compose.onAllNodesWithContentDescription("Снимок, ракурс side").fetchSemanticsNodes().size)
    }

    @Test
    fun posturePhotosAreDeletedOnlyFromTheConfirmDialog() {
        open("posture")
        tap("Удалить фото и разбор")
        // Cancel must leave the review in place; the next line checks it is still shown.
        compose.onNodeWithText("Отмена").performClick()
        see("Осанка: лёгкий наклон")
        tap("Удалить фото и разбор")
        see("Удалить фото и разбор осанки?")
        compose.onNodeWithText("Удалить").performClick()
        see("Фото и разбор осанки удалены.")
        assertTrue(api().posture().shots.isEmpty())
    }

    @Test
    fun withoutTheSessionCookieTheClientIsAskedToSignIn() {
        // With no cookie the server answers 401, which the screen shows as the sign-in text.
        CookieManager.getInstance().removeAllCookies(null)
        open("form")
        see("Войдите в личный кабинет")
    }

    @Test
    fun serverDownShowsRetryThatLoadsOnceItIsBack() {
        // The port is kept so the second server comes back on the same origin the app already
        // uses.
        val port = URL(stub.origin).port
        stub.close()
        open("measurements")
        // A refused connection gives the unavailable text with a retry button.
        see(HealthText.errors["unavailable"]!!)
        stub = ClientApiStub(port)
        tap("Повторить")
        see("72.4 кг")
    }

    @Test
    fun stalePepSignatureAsksForTheCallThatReportsPepReauth() {
        signInAs("stale-pep")
        val screen = open("form")
        tap("Отправить")
        // The stale PEP stops the send at the call prompt, and confirming reports pep_reauth to
        // the page.
        tap("Подтвердить номер")
        reported(screen, "pep_reauth")
    }

    @Test
    fun closeReportsCancelledOnASecureScreenAndWipesTheAnswers() {
        lateinit var vm: HealthViewModel
        val screen = open("form")
        screen.onActivity {
            // The form window must carry FLAG_SECURE.
            assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
            vm = ViewModelProvider(it)[HealthViewModel::class.java]
        }
        tap("Отправить")
        compose.onNodeWithText("Закрыть").performClick()
        reported(screen, "cancelled")
        // Closing wiped the view model, so the loaded form is gone.
        assertNull(vm.form)
    }

    @Test
    fun capabilitiesTellWhichSectionsTheClientMayOpen() {
        // The server grants all three sections to this client.
        assertEquals(Capabilities(anketa = true, metrics = true, postureView = true), api().capabilities())
    }
}
