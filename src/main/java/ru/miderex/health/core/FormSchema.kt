/*
 * A null pep skips the NEED_PEP check and leaves pep out of the submit body.
 */
package ru.miderex.health.core

data class FormSchema(val consentSet: ConsentSet, val limits: FormLimits, val pep: PepAgreement?)
