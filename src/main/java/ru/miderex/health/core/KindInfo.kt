package ru.miderex.health.core

// ---- метрики ----

data class KindInfo(val kind: String, val unit: String?)
