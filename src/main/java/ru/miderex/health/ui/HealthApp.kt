/*
 * Compose screens for a health section: a questionnaire, body measurements and a posture review,
 * all reading state from HealthViewModel and writing back only through its methods. HealthApp
 * loads the data for the current screen, applies the colour scheme and hands the top bar and body
 * to a Scaffold. Each screen draws nothing of its own data until the matching model property is
 * non-null, so a pending load shows only the texts placed before that check. Edits to the
 * questionnaire pass through setDraft as a full copy of the draft, never by changing it in place.
 */
package ru.miderex.health.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.ZoneId
import ru.miderex.health.core.AnketaState
import ru.miderex.health.core.HealthText
import ru.miderex.health.core.TrendPolicy

/**
 * Brand colours used only in HealthApp's lightColorScheme: Navy as primary with white content on
 * it, Coral as secondary.
 */
private val Navy = Color(0xFF0C1C2B)
private val Coral = Color(0xFFFF5C52)

/**
 * The LaunchedEffect is keyed on screen, so it restarts only when the screen changes; any value
 * other than "posture" or "measurements" loads the questionnaire form.
 */
@Composable
fun HealthApp(model: HealthViewModel, screen: String, onFinish: (String) -> Unit) {
    // Reload the data of the shown screen whenever the screen changes
    LaunchedEffect(screen) { when (screen) { "posture" -> model.loadPosture(); "measurements" -> model.loadMetrics(); else -> model.loadForm() } }
    MaterialTheme(colorScheme = lightColorScheme(primary = Navy, onPrimary = Color.White, secondary = Coral)) {
        // Both builder results are invoked in place, and the content gets the Scaffold's inner
        // padding so it is laid out below the top bar.
        Scaffold(topBar = { HealthAppTopBar(screen, onFinish)() }) { padding -> HealthAppContent(model, onFinish, screen)(padding) }
    }
}

/**
 * Rounded card on surfaceVariant, used for status messages, empty states and fixed notices on
 * every screen.
 */
@Composable
fun Note(t: String) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant) { Text(t, Modifier.padding(14.dp), fontSize = 16.sp) }
}

/**
 * The whole row is the toggle target with the Checkbox role, while the inner Checkbox has no
 * handler of its own. A tap is therefore handled once, by the row. Top alignment keeps the box
 * beside the first line of wrapped text.
 */
@Composable
private fun Check(text: String, on: Boolean, set: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(on, role = Role.Checkbox, onValueChange = set), verticalAlignment = Alignment.Top) {
        Checkbox(checked = on, onCheckedChange = null)
        Spacer(Modifier.width(10.dp))
        Text(text, fontSize = 15.sp)
    }
}

@Composable
fun Anketa(model: HealthViewModel) {
    val form = model.form ?: return
    val draft = model.draft
    Text("Анкета помогает тренеру подобрать нагрузку. Ответы сразу уходят в защищённое хранилище MideRex; в приложении они не сохраняются.", fontSize = 15.sp)
    Text("Её видят тренеры, которые ведут ваши занятия или вели их в последние 6 месяцев, методист MideRex и руководитель студии.", fontSize = 15.sp)
    if (form.state == AnketaState.FILLED) Text("Анкета уже заполнена — можно отправить новую версию.")
    Text("Ограничения и особенности", fontWeight = FontWeight.SemiBold)
    Text("Травмы, операции, беременность, хронические состояния — всё, что тренеру важно знать. Можно оставить пустым.", fontSize = 14.sp)
    // Input past the schema limit is cut with take, so pasting 12 characters under a limit of 10
    // keeps the first 10. The doctor field below uses limits.doctor the same way.
    OutlinedTextField(draft.contra, { model.setDraft(draft.copy(contra = it.take(form.schema.limits.text))) }, Modifier.fillMaxWidth().heightIn(min = 110.dp), keyboardOptions = KeyboardOptions(autoCorrect = false))
    Text("Заключение врача — если есть", fontWeight = FontWeight.SemiBold)
    OutlinedTextField(draft.doctor, { model.setDraft(draft.copy(doctor = it.take(form.schema.limits.doctor))) }, Modifier.fillMaxWidth().heightIn(min = 110.dp), keyboardOptions = KeyboardOptions(autoCorrect = false))
    // Ticking adds the item's key to checked and unticking removes it. A box shows as ticked only
    // while its key is present.
    form.schema.consentSet.items.forEach { item ->
        Check(item.text, draft.checked.contains(item.key), { ticked -> model.setDraft(draft.copy(checked = if (ticked) draft.checked + item.key else draft.checked - item.key)) })
    }
    // The PEP checkbox appears only when the schema defines pep.
    form.schema.pep?.let { pep ->
        Check(pep.text, draft.pepAccepted, { ticked -> model.setDraft(draft.copy(pepAccepted = ticked)) })
    }
    if (!form.pepFresh) Text("Перед отправкой подтвердим номер звонком — это ваша подпись под анкетой.", fontSize = 14.sp)
    model.message?.let { Note(it) }
    Button({ model.send() }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { SendLabel() }
    OutlinedButton({ model.decline() }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { DeclineLabel() }
    // Withdrawal is offered only for a filled or declined questionnaire, while send and decline
    // above are always shown.
    if (form.state == AnketaState.FILLED || form.state == AnketaState.DECLINED) {
        TextButton({ model.withdraw() }) { WithdrawLabel() }
    }
}

@Composable
fun Measurements(model: HealthViewModel) {
    val data = model.metrics ?: return
    if (data.latest.isEmpty()) Note("Замеров пока нет. Добавьте первый — или их внесёт тренер.")
    // Kinds are listed in sorted key order, and a kind whose latest entry or value is null is
    // skipped. Its history falls back to an empty list.
    for (k in data.latest.keys.sorted()) {
        val m = data.latest[k] ?: continue
        val value = m.value ?: continue
        val h = data.series[k].orEmpty()
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(k, fontWeight = FontWeight.SemiBold)
                Text("$value ${m.unit.orEmpty()}", fontSize = 20.sp)
                val trend = TrendPolicy.trend(h)
                // The comparison date is the second-to-last history entry: for entries [a, b, c]
                // it is b's date, and with one or zero entries it is null.
                Text(TrendPolicy.describe(trend, m.unit, h.dropLast(1).lastOrNull()?.date), fontSize = 14.sp)
                // Only the source "client" shows "вы", and any other source, null included, shows
                // "тренер". The date is appended after a comma only when present.
                Text("Внёс: ${if (m.source == "client") "вы" else "тренер"}${m.date?.let { ", $it" }.orEmpty()}", fontSize = 13.sp)
                // Only the client's own latest entry can be removed
                val lastId = h.lastOrNull()?.id
                // The id deleted is that of the history's last entry, and the button appears only
                // when the latest value came from the client and the history is not empty.
                if (m.source == "client" && lastId != null) {
                    TextButton(DeleteMetricAction(model, lastId)) { DeleteLabel() }
                }
            }
        }
    }
    Text(HealthText.NEUTRAL_DELTA, fontSize = 13.sp)
    if (data.manual.isNotEmpty()) {
        // These remembers have no keys, so the chosen kind keeps its first value across
        // recompositions even if the manual list changes. The date starts as today in Moscow time,
        // in ISO form such as 2024-05-01.
        var kind by remember { mutableStateOf(data.manual.first().kind) }
        // After each add click the value is emptied whatever the outcome, while kind and date are
        // kept.
        var value by remember { mutableStateOf("") }
        var date by remember { mutableStateOf(LocalDate.now(ZoneId.of("Europe/Moscow")).toString()) }
        Text("Добавить замер", fontWeight = FontWeight.SemiBold)
        data.manual.forEach { m -> Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(kind == m.kind, { kind = m.kind }); Text("${m.kind}, ${m.unit.orEmpty()}") } }
        OutlinedTextField(value, { value = it }, label = { ValueLabel() }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        OutlinedTextField(date, { date = it }, label = { DateLabel() })
        // A decimal comma is accepted; unparseable input is passed on as NaN
        Button({ model.addMetric(kind, value.replace(',', '.').toDoubleOrNull() ?: Double.NaN, date); value = "" }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { AddLabel() }
    }
    model.message?.let { Note(it) }
}

@Composable
fun Posture(model: HealthViewModel) {
    // This notice comes before every check, so it shows even while loading and after deletion.
    Note(HealthText.errors["trainer_only"]!!)
    if (model.revoked) { Note("Фото и разбор осанки удалены."); return }
    val data = model.posture ?: return
    // A pending flag of true means a review is being prepared. False or null both read as nothing
    // published.
    if (data.shots.isEmpty()) Note(if (data.pending == true) "Тренер готовит разбор." else "Опубликованных разборов пока нет.")
    data.headline?.takeIf { it.isNotEmpty() }?.let { Text(it, fontWeight = FontWeight.SemiBold) }
    if (data.complete == false) Text("Разбор неполный: нет части ракурсов.", fontSize = 14.sp)
    for (shot in data.shots) {
        // Only shots whose bitmap is already in model.images are drawn, and the rest are skipped
        // without a placeholder.
        model.images[shot.id]?.let {
            Image(it.asImageBitmap(), "Снимок, ракурс ${shot.view}", Modifier.fillMaxWidth())
        }
    }
    data.summary?.takeIf { it.isNotEmpty() }?.let { Text(it) }
    // The remembered flag drives the dialog; dismissing or cancelling goes through
    // ClearConfirmAction, and confirming passes both model and flag to RevokePostureAction.
    val confirm = remember { mutableStateOf(false) }
    TextButton({ confirm.value = true }) { RequestDeleteLabel() }
    if (confirm.value) AlertDialog(onDismissRequest = ClearConfirmAction(confirm), title = { DeleteDialogTitle() },
        confirmButton = { TextButton(RevokePostureAction(model, confirm)) { ConfirmDeleteLabel() } },
        dismissButton = { TextButton(ClearConfirmAction(confirm)) { CancelLabel() } })
}

/**
 * Fixed button and dialog texts, each wrapped as a composable so it can be passed straight into a
 * slot.
 */
@Composable private fun SendLabel() = Text("Отправить")
@Composable private fun DeclineLabel() = Text("Не хочу отвечать")
@Composable private fun WithdrawLabel() = Text("Отозвать анкету")
@Composable private fun DeleteLabel() = Text("Удалить")
@Composable private fun ValueLabel() = Text("Значение")
@Composable private fun DateLabel() = Text("Дата, ГГГГ-ММ-ДД")
@Composable private fun AddLabel() = Text("Добавить")
@Composable private fun RequestDeleteLabel() = Text("Удалить фото и разбор")
@Composable private fun DeleteDialogTitle() = Text("Удалить фото и разбор осанки?")
@Composable private fun ConfirmDeleteLabel() = Text("Удалить")
@Composable private fun CancelLabel() = Text("Отмена")
