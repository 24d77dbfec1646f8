package ai.grazie.detector

import ai.grazie.nlp.langs.Language

class DetectedLanguage(val lang: Language, val probability: Double) : Comparable<DetectedLanguage> {
    /** Sorting puts the most probable language first. */
    override fun compareTo(other: DetectedLanguage) = other.probability.compareTo(probability)
}
