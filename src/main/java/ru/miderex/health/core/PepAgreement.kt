package ru.miderex.health.core

/** Server-authored PEP agreement: version, sha256 and text. */
data class PepAgreement(val version: String, val sha256: String, val text: String)
