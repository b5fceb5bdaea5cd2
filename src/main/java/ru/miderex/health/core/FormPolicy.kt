/*
 * Decides whether a FormDraft may be sent under a FormSchema, and builds the JSON bodies for
 * submitting or declining. The two checks return null when sending is allowed; the body builders
 * run no checks of their own.
 */
package ru.miderex.health.core

import org.json.JSONObject

object FormPolicy {
    /**
     * Returns only the first failing rule, so a stale pep flag masks everything else; over-long
     * text plus a missing consent gives TEXT_TOO_LONG.
     */
    fun block(d: FormDraft, s: FormSchema, pepFresh: Boolean): FormBlock? {
        if (!pepFresh) return FormBlock.NEED_CALL
        // The limits apply to the untrimmed text, although submitBody sends it trimmed.
        if (d.contra.length > s.limits.text || d.doctor.length > s.limits.doctor) return FormBlock.TEXT_TOO_LONG
        if (s.consentSet.items.any { it.required && it.key !in d.checked }) return FormBlock.NEED_CONSENTS
        if (s.pep != null && !d.pepAccepted) return FormBlock.NEED_PEP
        return null
    }

    fun declineBlock(pepFresh: Boolean): FormBlock? = if (pepFresh) null else FormBlock.NEED_CALL

    fun submitBody(d: FormDraft, s: FormSchema): JSONObject {
        val consents = JSONObject()
        // Every schema key is written as true or false; checked keys that are not in the schema
        // are dropped.
        s.consentSet.items.forEach { consents.put(it.key, it.key in d.checked) }
        consents.put("version", s.consentSet.version).put("sha256", s.consentSet.sha256)
        val body = JSONObject()
            .put("declined", false)
            .put("contra_text", d.contra.trim())
            .put("doctor_conclusion", d.doctor.trim())
            .put("consents", consents)
        // Sends only the schema's pep version and hash, never pepAccepted itself.
        s.pep?.let {
            body.put("pep", JSONObject().put("version", it.version).put("sha256", it.sha256))
        }
        return body
    }

    fun declineBody(): JSONObject = JSONObject().put("declined", true)
}
