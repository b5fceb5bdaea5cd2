/*
 * Renders the screen body by switching on vm.phase inside a padded, vertically scrolling column.
 * The screen string picks which loader the retry button calls and which content composable appears
 * when the phase is Ready. Any screen other than "measurements" or "posture" falls back to the
 * form. On its terminal paths, onFinish gets a result code: "pep_reauth" after the view model is
 * wiped, or "done" after a sent result. Phases not listed render nothing.
 */
package ru.miderex.health.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.miderex.health.core.HealthText

internal class HealthAppContent(
    private val vm: HealthViewModel,
    private val onFinish: (String) -> Unit,
    private val screen: String,
) {
    @Composable
    operator fun invoke(pad: PaddingValues) {
        Column(
            Modifier
                .padding(pad)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Binding the phase to ph lets the Blocked and Sent branches read their text after the
            // smart cast.
            when (val ph = vm.phase) {
                // Loading and Sending share one spinner, with a content description for
                // accessibility.
                Phase.Loading, Phase.Sending ->
                    CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).semantics { contentDescription = "Загрузка" })
                Phase.Unavailable -> {
                    // The !! throws if HealthText.errors has no "unavailable" entry.
                    Note(HealthText.errors["unavailable"]!!)
                    // Retry reloads the data for the current screen, using the same screen mapping
                    // as the Ready branch below.
                    OutlinedButton(
                        onClick = {
                            when (screen) {
                                "measurements" -> vm.loadMetrics()
                                "posture" -> vm.loadPosture()
                                else -> vm.loadForm()
                            }
                        },
                    ) { Text("Повторить") }
                }
                is Phase.Blocked -> Note(ph.text)
                Phase.NeedCall -> {
                    Note("Перед отправкой подтвердим номер звонком — это ваша подпись под анкетой.")
                    // wipe runs before onFinish, so the view model is already cleared when the
                    // caller handles "pep_reauth".
                    Button(onClick = { vm.wipe(); onFinish("pep_reauth") }) { Text("Подтвердить номер") }
                }
                is Phase.Sent -> {
                    Note(ph.text)
                    // The "done" code is sent only when the user taps the button, so the sent text
                    // stays on screen until then.
                    Button(onClick = { onFinish("done") }) { Text("Готово") }
                }
                Phase.Ready -> when (screen) {
                    "measurements" -> Measurements(vm)
                    "posture" -> Posture(vm)
                    else -> Anketa(vm)
                }
                else -> Unit
            }
        }
    }
}
