package ru.miderex.health.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import ru.miderex.health.core.HealthApi

class HealthActivity : ComponentActivity() {
    private val vm: HealthViewModel by viewModels { HealthViewModel.factory(HealthApi(SecureTransport())) }
    /**
     * onDestroy reports this value when the screen closes without the callback, e.g. on back.
     */
    private var status = "cancelled"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Защита health-слоя: контент экрана измерений не попадает в
        // recents-thumbnail, в чужой скриншот и на внешний дисплей.
        // FLAG_SECURE ставится ДО super.onCreate.
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
        )
        super.onCreate(null) // без сохранённого состояния
        // Without the extra, the form screen opens.
        val screen = intent.getStringExtra(EXTRA_SCREEN) ?: "form"
        // The status is set before finish() so that onDestroy reports it instead of "cancelled".
        setContent { HealthApp(vm, screen) { s -> status = s; finish() } }
    }

    override fun onDestroy() {
        // onDestroy зовётся и при повороте (пересоздание activity) — стирать
        // данные и завершать сценарий только при реальном конце.
        if (!isChangingConfigurations) {
            vm.wipe()
            HealthBridge.finish(status)
        }
        super.onDestroy()
    }

    companion object { const val EXTRA_SCREEN = "screen" }
}
