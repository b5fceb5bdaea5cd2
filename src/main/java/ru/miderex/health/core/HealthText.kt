/*
 * Turns machine-readable server error codes into Russian phrases for the user, and holds fixed
 * notices for the health section. message looks the code up in errors. A null code becomes an
 * empty string, so null, and any code missing from the map, falls back to GENERIC. The phrases
 * give no technical details, so a raw server code never reaches the screen.
 */
package ru.miderex.health.core

/**
 * HealthText — тексты, которые видит пользователь в разделе здоровья.
 * Коды ошибок приходят машиночитаемыми, здесь они превращаются в понятные фразы.
 */
object HealthText {

    /** Универсальная фраза для неизвестных кодов. */
    const val GENERIC = "Не получилось выполнить действие. Попробуйте ещё раз."

    /** Коды ошибок сервера → текст для пользователя. */
    val errors: Map<String, String> = mapOf(
        "guardian_required" to "Анкету за несовершеннолетнего заполняет законный представитель — здесь это пока недоступно. Напишите нам: info@studio.example.",
        "ambiguous_phone" to "На вашем номере несколько карточек. Выберите, кто занимается, в профиле — и откройте анкету снова.",
        "consent_version_mismatch" to "Тексты согласий обновились. Закройте окно и откройте анкету заново.",
        "pep_version_mismatch" to "Соглашение о подписи обновилось. Закройте окно и откройте анкету заново.",
        "client_inactive" to "Анкета открывается действующим клиентам — после записи на занятие или покупки абонемента.",
        "inactive_client" to "Раздел открывается действующим клиентам — после записи на занятие или покупки абонемента.",
        "no_card" to "Анкета откроется после первой записи на занятие.",
        "unavailable" to "Сейчас не получилось. Попробуйте через минуту.",
        "trainer_only" to "Съёмку осанки делает тренер в студии. Готовый разбор и свои снимки вы видите здесь и можете удалить.",
    )

    /** Любой код → текст. Неизвестный код — универсальная фраза, без деталей. */
    fun message(code: String?): String = errors[code.orEmpty()] ?: GENERIC

    /**
     * Wording for a metric change that is shown without calling it better or worse.
     */
    const val NEUTRAL_DELTA = "Изменение показано как есть, без оценки: что для вас важно, решаете вы и тренер."
    /**
     * Prompt shown while the simple electronic signature agreement is left unchecked.
     */
    const val NEED_PEP = "Отметьте согласие о простой электронной подписи."
    /**
     * Prompt for unchecked consents; it also points to the option to decline answering.
     */
    const val NEED_CONSENTS = "Отметьте согласия — без них анкету не отправить. Или нажмите «Не хочу отвечать»."
    /**
     * Explains that answers go straight to remote protected storage and are not kept in the app.
     */
    const val TRANSIT = "Анкета помогает тренеру подобрать нагрузку. Ответы сразу уходят в защищённое хранилище Motiva; в приложении они не сохраняются."
    /**
     * Lists who can see the questionnaire, including trainers from the last six months.
     */
    const val WHO_SEES = "Её видят тренеры, которые ведут ваши занятия или вели их в последние 6 месяцев, методист Motiva и руководитель студии."
}
