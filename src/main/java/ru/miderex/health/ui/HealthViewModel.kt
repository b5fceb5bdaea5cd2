/*
 * Keeps the health screens' state in Compose snapshot state and runs every API call in a coroutine
 * on viewModelScope through io. Reads go through load, which sets phase to Loading and to Ready
 * once the result is stored. Writes go through mutate, which sets Sending and then Sent with a
 * confirmation text. Adding or deleting a metric reloads the list once the call returns. Before
 * anything is sent, send and decline ask FormPolicy what blocks it and turn the answer into a
 * phase or a message. map turns a HealthError into the phase the screen shows.
 */
package ru.miderex.health.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import ru.miderex.health.core.FormBlock
import ru.miderex.health.core.FormDraft
import ru.miderex.health.core.FormPolicy
import ru.miderex.health.core.FormResponse
import ru.miderex.health.core.HealthApi
import ru.miderex.health.core.HealthError
import ru.miderex.health.core.HealthText
import ru.miderex.health.core.MetricPolicy
import ru.miderex.health.core.MetricsResponse
import ru.miderex.health.core.PostureResponse

/**
 * State of the health screens. Everything loaded or typed lives only in memory and is dropped by [wipe].
 */
class HealthViewModel(private val api: HealthApi) : ViewModel() {
    /**
     * Unlike the other fields, phase has a public setter.
     */
    var phase: Phase by mutableStateOf(Phase.Loading)
    var form: FormResponse? by mutableStateOf(null); private set
    /**
     * Only setDraft and wipe write the draft; the screen reads it through draft.
     */
    private var typed by mutableStateOf(FormDraft())
    val draft: FormDraft get() = typed
    var message: String? by mutableStateOf(null); private set
    var metrics: MetricsResponse? by mutableStateOf(null); private set
    var posture: PostureResponse? by mutableStateOf(null); private set
    /**
     * Keyed by shot id; a shot whose bytes do not decode has no entry.
     */
    var images: Map<Int, Bitmap> by mutableStateOf(emptyMap()); private set
    /**
     * Set only after postureRevoke returns; wipe leaves it as it is.
     */
    var revoked by mutableStateOf(false); private set

    /**
     * Every API call starts here; the coroutine belongs to viewModelScope, so it ends when the
     * model is cleared.
     */
    private fun <T> io(ok: (T) -> Unit, block: () -> T) {
        viewModelScope.launch { runIo(ok, block) }
    }

    /**
     * Phase becomes Ready only after keep has stored the result, so Ready never shows while the
     * previous value is still there.
     */
    private fun <T> load(block: () -> T, keep: (T) -> Unit) {
        phase = Phase.Loading
        io({ keep(it); phase = Phase.Ready }, block)
    }

    fun loadForm() = load({ api.form() }) { form = it }

    fun loadMetrics() = load({ api.metrics() }) { metrics = it }

    /** Loads the review and decodes each shot's image. */
    fun loadPosture() = load({
        val p = api.posture()
        // Files are fetched one after another inside the same block, so the phase stays Loading
        // until the last shot is done; decodeByteArray gives null for unreadable bytes and
        // mapNotNull drops that shot.
        p to p.shots.mapNotNull { s -> api.postureFile(s.id).let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { s.id to it } }.toMap()
    }) { (p, shots) ->
        posture = p
        images = shots
    }

    fun setDraft(d: FormDraft) {
        typed = d
    }

    /** Sends the form, or tells what stops it. */
    fun send() {
        // Without a loaded form there is no schema to check against, so nothing happens.
        val f = form ?: return
        // block reports the first failing check, in this order: stale PEP, text too long,
        // consents, PEP tick. Only NEED_CALL changes the phase; the others leave the form open and
        // show a message.
        when (FormPolicy.block(draft, f.schema, f.pepFresh)) {
            FormBlock.NEED_CALL -> phase = Phase.NeedCall
            FormBlock.NEED_CONSENTS -> message = HealthText.NEED_CONSENTS
            FormBlock.NEED_PEP -> message = HealthText.NEED_PEP
            FormBlock.TEXT_TOO_LONG -> message = "Текст длиннее, чем можно отправить. Сократите его."
            null -> FormPolicy.submitBody(draft, f.schema).let { body -> mutate("Анкета отправлена. Спасибо!") { api.submit(body) } }
        }
    }

    fun decline() {
        val f = form ?: return
        // A decline carries no answers, so only PEP freshness is checked, not consents or text
        // length.
        if (FormPolicy.declineBlock(f.pepFresh) == FormBlock.NEED_CALL) phase = Phase.NeedCall
        else mutate("Записали: вы не хотите отвечать на анкету.") { api.submit(FormPolicy.declineBody()) }
    }

    fun withdraw() = mutate("Анкета отозвана.") { api.withdraw() }

    private fun mutate(done: String, block: () -> Unit) {
        // Clears any earlier warning so it is not left showing once the phase becomes Sending.
        message = null
        phase = Phase.Sending
        io({ phase = Phase.Sent(done) }, block)
    }

    /** Checks the entry against the loaded manual kinds, sends it, then reloads the list. */
    fun addMetric(kind: String, value: Double, date: String?) {
        val body = try {
            // Before metrics load, the manual list is empty, so no kind counts as manual.
            MetricPolicy.body(kind, value, date, metrics?.manual.orEmpty())
        } catch (e: MetricPolicy.Invalid) {
            // Any reason other than "kind" or "value" is taken as a bad date.
            message = when (e.reason) {
                "kind" -> "Этот замер вносит тренер."
                "value" -> "Проверьте значение: нужно число больше нуля."
                else -> "Проверьте дату: ГГГГ-ММ-ДД."
            }
            return
        }
        message = null
        // On success, loadMetrics runs, so the phase passes through Loading again.
        io({ loadMetrics() }) { api.addMetric(body) }
    }

    /** A null id has nothing to delete. */
    fun deleteMetric(id: Int?) {
        if (id != null) io({ loadMetrics() }) { api.deleteMetric(id) }
    }

    /**
     * Only the flag changes; posture and images keep what was loaded.
     */
    fun revokePosture() = io({ revoked = true }) { api.postureRevoke() }

    internal fun map(e: HealthError) {
        // The when covers every HealthError, so each error ends in a phase and never only in a
        // message.
        phase = when (e) {
            HealthError.PepReauth -> Phase.NeedCall
            HealthError.Unavailable -> Phase.Unavailable
            is HealthError.Server -> Phase.Blocked(HealthText.message(e.code))
            HealthError.NotSignedIn -> Phase.Blocked("Войдите в личный кабинет на портале и откройте раздел снова.")
            HealthError.MustChangePassword -> Phase.Blocked("Смените временный пароль в личном кабинете на портале и откройте раздел снова.")
        }
    }

    /** Forgets everything loaded and typed: answers are not kept in the app. */
    fun wipe() {
        // phase and revoked are left as they are.
        form = null
        typed = FormDraft()
        message = null
        metrics = null
        posture = null
        images = emptyMap()
    }

    companion object {
        /**
         * The model needs a HealthApi in its constructor, so the activity gets it through this
         * factory.
         */
        fun factory(api: HealthApi) = viewModelFactory { initializer { HealthViewModel(api) } }
    }
}
