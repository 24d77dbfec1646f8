package ai.grazie.detector.utils

import ai.grazie.nlp.langs.Language

/** Divides each weight by the sum of all of them. */
fun Map<Language, Double>.normalize(): Map<Language, Double> {
    val sum = values.sum()
    return mapValues { it.value / sum }
}
