/*
 * Top app bar whose title uses the same screen mapping as the content, with any unknown screen
 * titled as the health form. Its close button reports "cancelled" through onFinish.
 */
package ru.miderex.health.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

internal class HealthAppTopBar(
    private val screen: String,
    private val onFinish: (String) -> Unit,
) {
    /**
     * TopAppBar is marked experimental in Material 3, so calling it needs this opt-in.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = {
                Text(
                    when (screen) {
                        "measurements" -> "Замеры"
                        "posture" -> "Осанка"
                        else -> "Анкета здоровья"
                    },
                )
            },
            actions = {
                TextButton(onClick = { onFinish("cancelled") }) { Text("Закрыть") }
            },
        )
    }
}
