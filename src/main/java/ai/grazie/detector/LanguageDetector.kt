package ai.grazie.detector

import ai.grazie.nlp.langs.Language

abstract class LanguageDetector<T> {
    abstract fun detect(input: T, isReliable: Boolean): DetectionResult

    enum class Type { Ngram }

    /** [preferred] is the language the detector answers; [detected] holds the likely ones, most probable first. */
    class DetectionResult(val type: Type, val preferred: Language, val detected: Array<DetectedLanguage>) {
        companion object {
            fun unknown(type: Type) = DetectionResult(type, Language.UNKNOWN, emptyArray())
        }
    }
}
