/*
 * Scores text against per-language trigram frequency profiles and returns a probability for each
 * language plus a trailing UNKNOWN slot. create loads every profile through the DataLoader, turns
 * counts into relative frequencies and merges them into one trigram-keyed map. detect extracts
 * space-padded trigrams and counts them. It then adds per-language log-evidence against a
 * position-dependent smoothing weight, rescales by input length, adds the log prior and applies
 * softmax. The UNKNOWN slot gains evidence only from trigrams that no profile contains.
 */
package ai.grazie.detector.ngram

import ai.grazie.detector.DetectedLanguage
import ai.grazie.detector.LanguageDetector
import ai.grazie.detector.utils.normalize
import ai.grazie.detector.utils.collections.array.OneOptimizedFloatArray
import ai.grazie.detector.utils.collections.array.OptimizedFloatArray
import ai.grazie.nlp.langs.Language
import ai.grazie.nlp.tokenizer.word.StandardWordTokenizer
import ai.grazie.utils.CollectionFactory
import ai.grazie.utils.mpp.DataLoader
import ai.grazie.utils.toLinkedSet
import kotlin.math.exp
import kotlin.math.ln
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Detects the language of text using trigram frequency statistics (n-grams).
 *
 * This detector is based on the idea that languages have different characteristic letter
 * combinations.
 *
 * Trigrams are split into three position classes (word start, word end and the rest),
 * each with its own smoothing weight.
 */
internal class NgramDetector private constructor(
    private val probabilities: Map<String, OptimizedFloatArray>,
    private val avgProbability: Float,
    private val languages: List<Language>,
    private val evidenceWeights: FloatArray,
) : LanguageDetector<CharSequence>() {
    /**
     * Indexed by positionClass: 0 middle, 1 word start, 2 word end; the base weight is 0.5 / 10000
     * = 5e-5, giving 7.5e-5 for word starts and 1e-4 for word ends.
     */
    private val trigramWeights = doubleArrayOf(
        ALPHA / BASE_FREQUENCY,
        PREFIX_WEIGHT * (ALPHA / BASE_FREQUENCY),
        SUFFIX_WEIGHT * (ALPHA / BASE_FREQUENCY),
    )
    /**
     * Subtracted from every language's evidence, so a language that lacks a trigram contributes
     * exactly zero for it.
     */
    private val logTrigramWeights = DoubleArray(3) { ln(trigramWeights[it]) }
    /**
     * Trigrams absent from all profiles are scored for UNKNOWN as if it had the average profile
     * probability.
     */
    private val unknownLogEvidence = DoubleArray(3) { ln(trigramWeights[it] + avgProbability) }

    /**
     * Every slot, UNKNOWN included, gets the same weight before normalize.
     */
    override fun detect(input: CharSequence, isReliable: Boolean): LanguageDetector.DetectionResult {
        val equalWeights = languages.associateWith { 1.0 }
        return detect(input, isReliable, equalWeights.normalize())
    }

    /** [weights] is the prior distribution over languages. */
    fun detect(input: CharSequence, isReliable: Boolean, weights: Map<Language, Double>): LanguageDetector.DetectionResult {
        // languages counts the UNKNOWN slot, so this check needs at least three real languages and
        // fewer than four distinct tokenized words.
        if (isReliable && hasTooFewDistinctWords(input))
            return LanguageDetector.DetectionResult.unknown(LanguageDetector.Type.Ngram)

        // A null result (no trigrams or an all-zero prior) gives an empty score list and therefore
        // UNKNOWN.
        val scores = calculateProbabilities(input, weights)?.toDetectedLanguages() ?: listOf()
        // The first score names the language only at 0.9 or more; otherwise UNKNOWN is reported
        // while the scores are still returned.
        val topLang = scores.firstOrNull()?.takeIf { it.probability >= MIN_CONFIDENCE }?.lang ?: Language.UNKNOWN

        return LanguageDetector.DetectionResult(LanguageDetector.Type.Ngram, topLang, scores.toTypedArray())
    }

    private fun hasTooFewDistinctWords(input: CharSequence) =
        languages.size > 3 && StandardWordTokenizer.words(input.toString()).toLinkedSet().size < 4

    private fun calculateProbabilities(text: CharSequence, weights: Map<Language, Double>): DoubleArray? {
        val trigrams = extractTrigrams(text)
        if (trigrams.isEmpty()) return null
        val normalizedPrior = normalizedPrior(weights)
        if (normalizedPrior.all { it == 0.0 }) return null

        // Counting duplicates lets compareWithProfiles visit each distinct trigram once and
        // multiply by its count.
        val frequencies = mutableMapOf<String, Int>()
        for (trigram in trigrams) {
            frequencies[trigram] = (frequencies[trigram] ?: 0) + 1
        }
        return compareWithProfiles(frequencies, trigrams.size, normalizedPrior)
    }

    /**
     * baseline is added equally to every language, so it shifts all finite scores alike and
     * cancels in softmax.
     */
    private fun compareWithProfiles(profile: Map<String, Int>, total: Int, normalizedPrior: DoubleArray): DoubleArray {
        var baseline = 0.0
        val languageEvidence = DoubleArray(languages.size)
        for ((trigram, count) in profile) {
            val positionClass = positionClass(trigram)
            baseline += count * logTrigramWeights[positionClass]
            val values = probabilities[trigram]
            if (values == null) {
                // Only the last slot, UNKNOWN, gains evidence from a trigram with no profile
                // entry.
                languageEvidence[languages.lastIndex] += count * (unknownLogEvidence[positionClass] - logTrigramWeights[positionClass])
                continue
            }
            // The profile arrays hold only real languages, so the UNKNOWN index is never read from
            // values.
            for (i in 0..<languages.lastIndex) {
                val value = values[i]
                if (value != 0f) {
                    // For a middle trigram with probability 0.001 and weight 1, the evidence is
                    // ln(5e-5 + 0.001) - ln(5e-5) = ln 21 ≈ 3.04.
                    val evidence = ln(trigramWeights[positionClass] + value * evidenceWeights[i])
                    languageEvidence[i] += count * (evidence - logTrigramWeights[positionClass])
                }
            }
        }

        // Rescales the summed evidence to 60 trigrams, so 120 input trigrams give a scale of 0.5
        // and long texts do not grow sharper distributions.
        val scale = EVIDENCE_MASS / total
        val scores = DoubleArray(languages.size) { i ->
            if (normalizedPrior[i] == 0.0) Double.NEGATIVE_INFINITY
            else ln(normalizedPrior[i]) + scale * (baseline + languageEvidence[i])
        }
        return softmax(scores)
    }

    /**
     * A leading space is checked first, so a one-letter word such as " a " counts as a word start.
     */
    private fun positionClass(trigram: String): Int = when {
        trigram.first() == ' ' -> 1
        trigram.last() == ' ' -> 2
        else -> 0
    }

    /**
     * Subtracting the maximum keeps exp from overflowing; if every value is negative infinity, all
     * probabilities are zero.
     */
    private fun softmax(values: DoubleArray): DoubleArray {
        val maxValue = values.max()
        if (maxValue == Double.NEGATIVE_INFINITY) return DoubleArray(values.size)

        val exps = DoubleArray(values.size) { exp(values[it] - maxValue) }
        val sum = exps.sum()
        for (i in exps.indices) exps[i] /= sum

        return exps
    }

    /**
     * Probabilities below 0.1 are dropped, and the rest are ordered by DetectedLanguage's own
     * comparison.
     */
    private fun DoubleArray.toDetectedLanguages(): List<DetectedLanguage> = indices
        .mapNotNull { i -> this[i].takeIf { it >= PROBABILITY_THRESHOLD }?.let { DetectedLanguage(languages[i], it) } }
        .sorted()

    /**
     * Languages missing from weights get zero. UNKNOWN gets the average of all supplied weights,
     * and that average also counts languages this detector lacks. For languages EN, DE with
     * weights 1 and 3, UNKNOWN gets 2, and the prior becomes 1/6, 1/2 and 1/3.
     */
    private fun normalizedPrior(weights: Map<Language, Double>): DoubleArray {
        val normalized = DoubleArray(languages.size)
        if (weights.isEmpty()) return normalized

        var sum = 0.0
        for (i in normalized.indices) {
            val lang = languages[i]
            if (lang in weights) {
                val value = weights.getValue(lang)
                require(value >= 0.0) { "Prior probability must be non-negative!" }
                normalized[i] = value
                sum += value
            }

            if (lang == Language.UNKNOWN && languages.any { it in weights }) {
                // If all supplied weights are zero, UNKNOWN takes 1.0 and so receives the whole
                // prior.
                val average = weights.values.average().takeIf { it != 0.0 } ?: 1.0
                require(average >= 0.0) { "Prior probability must be non-negative!" }
                normalized[i] = average
                sum += normalized[i]
            }
        }
        // The sum is zero when weights names none of the detector's languages.
        if (sum == 0.0) return DoubleArray(languages.size)
        for (i in normalized.indices) normalized[i] /= sum
        return normalized
    }

    companion object {
        /** Smoothing mass spread over [BASE_FREQUENCY] trigrams to get the base trigram weight */
        private const val ALPHA = 0.5
        /**
         * A larger smoothing weight shrinks ln(1 + p / w), so word-start and word-end trigrams
         * each sway the result less than middle ones.
         */
        private const val PREFIX_WEIGHT = 1.5
        private const val SUFFIX_WEIGHT = 2.0

        /** Minimum probability for a language to be considered a likely candidate */
        private const val PROBABILITY_THRESHOLD = 0.1

        /** Minimal probability to trust that the detector is right */
        private const val MIN_CONFIDENCE = 0.9

        /** Reference trigram count that divides [ALPHA] into the base trigram weight */
        private const val BASE_FREQUENCY = 10_000

        /**
         * Discounted trigram evidence mass: the summed evidence is rescaled to this many trigrams,
         * whatever the length of the input.
         */
        private const val EVIDENCE_MASS = 60.0

        /**
         * Languages that the detector supports.
         */
        val supported = Language.all.filterNot {
            it in setOf(Language.CHINESE, Language.JAPANESE, Language.KOREAN, Language.GREEK, Language.TAMIL, Language.KHMER)
        }

        /**
         * Multiplies these languages' profile probabilities, slightly lowering their evidence;
         * other languages use 1.0.
         */
        private val minorityLanguageWeights = mapOf(
            Language.ASTURIAN to 0.98f,
            Language.GALICIAN to 0.96f,
        )

        /**
         * Slot i of each probability array matches languages[i], and UNKNOWN is appended as the
         * final slot.
         */
        suspend fun create(languages: List<Language>, loader: DataLoader): NgramDetector {
            require(languages.isNotEmpty()) { "No languages provided!" }
            require(Language.UNKNOWN !in languages) { "UNKNOWN language should not be passed to NgramDetector" }

            val profiles = languages.map { readProfile(loader, it) }
            val probabilities: MutableMap<String, OptimizedFloatArray> = CollectionFactory.smallMemoryFootprintMap()
            var sum = 0.0
            var count = 0
            for ((i, profile) in profiles.withIndex()) {
                for ((trigram, freq) in profile.trigrams) {
                    // Each profile's frequencies sum to 1, so the average is languages.size /
                    // count; two profiles of 5000 trigrams each give 2e-4.
                    val probability = freq.toFloat() / profile.total
                    sum += probability
                    count++
                    val current = probabilities[trigram]
                    // set may return a different array instance, so the map is written only when
                    // the reference changed.
                    val updated = current?.set(i, probability, profiles.size.toByte()) ?: OneOptimizedFloatArray(i, probability)
                    if (updated !== current) {
                        probabilities[trigram] = updated
                    }
                }
            }
            return NgramDetector(
                probabilities,
                (sum / count).toFloat(),
                languages + Language.UNKNOWN,
                FloatArray(languages.size + 1) { i -> languages.getOrNull(i)?.let { minorityLanguageWeights[it] } ?: 1.0f },
            )
        }

        private class Profile(val trigrams: Map<String, Int>, val total: Long)

        private suspend fun readProfile(loader: DataLoader, language: Language): Profile {
            /**
             * Checked once per language, so a cancelled coroutine stops before the next profile is
             * loaded.
             */
            currentCoroutineContext().ensureActive()

            val trigrams: MutableMap<String, Int> = CollectionFactory.smallMemoryFootprintIntValueMap()
            var total = 0L

            for (line in loader.text(DataLoader.Path("ngrams", language.iso.name.lowercase())).lines()) {
                if (line.isBlank()) continue

                // Each line has the form trigram:count, and only text before the first colon is
                // taken as the trigram.
                val separator = line.indexOf(':')
                val trigram = line.take(separator)
                require(trigram.length == 3) { "Invalid trigram: '$trigram'" }
                val freq = line.substring(separator + 1).toInt()

                trigrams[trigram] = freq
                total += freq
            }
            return Profile(trigrams, total)
        }

        internal fun extractTrigrams(input: CharSequence): List<String> {
            if (input.isEmpty()) return listOf()

            val cleaned = buildString {
                // Padding with a space marks the first and last word boundaries, so " a" and "a "
                // trigrams exist at the edges.
                if (!input.startsWith(' ')) append(' ')
                append(input)
                if (!input.endsWith(' ')) append(' ')
            }

            return buildList {
                for (i in 0..cleaned.lastIndex - 2) {
                    val trigram = cleaned.substring(i, i + 3)
                    // Dropping trigrams whose middle character is a space removes every
                    // single-space word-crossing trigram. For example, "ab cd" yields " ab", "ab
                    // ", " cd" and "cd ".
                    if (trigram[1] != ' ') {
                        add(trigram)
                    }
                }
            }
        }
    }
}
