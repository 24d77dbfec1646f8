package ai.grazie.nlp.langs

/** ISO 639 codes of the languages; UND is the code for an undetermined language. */
enum class LanguageISO { EN, DE, AST, GL, ZH, JA, KO, EL, TA, KM, UND }

enum class Language(val iso: LanguageISO) {
    ENGLISH(LanguageISO.EN),
    GERMAN(LanguageISO.DE),
    ASTURIAN(LanguageISO.AST),
    GALICIAN(LanguageISO.GL),
    CHINESE(LanguageISO.ZH),
    JAPANESE(LanguageISO.JA),
    KOREAN(LanguageISO.KO),
    GREEK(LanguageISO.EL),
    TAMIL(LanguageISO.TA),
    KHMER(LanguageISO.KM),
    UNKNOWN(LanguageISO.UND);

    companion object {
        /** Every language but [UNKNOWN]. */
        val all = entries.filter { it != UNKNOWN }
    }
}
