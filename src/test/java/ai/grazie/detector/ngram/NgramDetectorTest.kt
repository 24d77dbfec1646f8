/*
 * One detector is built from the classpath profiles and shared by the detection tests, while other
 * tests call the trigram splitter, the sparse float array and the sorting order directly.
 * Detection is checked for the winning language, its probability, the effect of a prior and the
 * cases that give UNKNOWN with no candidates.
 */
package ai.grazie.detector.ngram

import ai.grazie.detector.DetectedLanguage
import ai.grazie.detector.utils.collections.array.OneOptimizedFloatArray
import ai.grazie.nlp.langs.Language
import ai.grazie.utils.mpp.DataLoader
import ai.grazie.utils.mpp.ResourceDataLoader
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class NgramDetectorTest {
    /**
     * runBlocking is needed because create suspends while the loader reads the profiles.
     */
    private val detector = runBlocking { NgramDetector.create(NgramDetector.supported, ResourceDataLoader) }
    private val english = "We had a lovely dinner with our friends last night."

    @Test
    fun `supported languages are those with a profile`() {
        // List equality compares element by element, so supported must name these four in this
        // order.
        val expected = listOf(Language.ENGLISH, Language.GERMAN, Language.ASTURIAN, Language.GALICIAN)
        assertEquals(expected, NgramDetector.supported)
    }

    @Test
    fun `names the language of a sentence`() {
        val german = "Das Wetter ist schön, deshalb fahren wir morgen an den See."
        for ((text, language) in listOf(english to Language.ENGLISH, german to Language.GERMAN)) {
            val result = detector.detect(text, isReliable = true)
            assertEquals(language, result.preferred)
            assertEquals(language, result.detected.first().lang)
            // 0.9 is a floor rather than an exact value.
            assertTrue(result.detected.first().probability >= 0.9)
        }
    }

    @Test
    fun `a prior that leaves a language out keeps it out`() {
        // The third argument gives prior weights; English has no entry, so it must be missing from
        // both the answer and the candidates.
        val result = detector.detect(english, isReliable = true, mapOf(Language.GERMAN to 1.0))
        assertTrue(result.preferred != Language.ENGLISH && result.detected.none { it.lang == Language.ENGLISH })
    }

    @Test
    fun `trigrams centred on a space are dropped`() {
        // The expected list implies " ab cd " is scanned: of its windows " ab", "ab ", "b c", "
        // cd" and "cd ", only "b c" has a space in the middle.
        assertEquals(listOf(" ab", "ab ", " cd", "cd "), NgramDetector.extractTrigrams("ab cd"))
    }

    @Test
    fun `too little text or no prior answers UNKNOWN`() {
        val results = listOf(
            detector.detect("hello hello world world", isReliable = true),
            detector.detect("", isReliable = false),
            detector.detect(english, isReliable = false, emptyMap()),
        )
        for (result in results) {
            assertEquals(Language.UNKNOWN, result.preferred)
            assertTrue(result.detected.isEmpty())
        }
    }

    @Test
    fun `bad input is refused`() = runBlocking {
        // The three refusals are a negative prior weight, an empty language list, and UNKNOWN as
        // the only language.
        assertFailsWith<IllegalArgumentException> { detector.detect(english, false, mapOf(Language.ENGLISH to -1.0)) }
        assertFailsWith<IllegalArgumentException> { NgramDetector.create(emptyList(), ResourceDataLoader) }
        assertFailsWith<IllegalArgumentException> { NgramDetector.create(listOf(Language.UNKNOWN), ResourceDataLoader) }
        // The fake loader returns this text for every path: a line without a colon, and a
        // four-character key where a trigram is expected.
        for (profile in listOf("abc", "abcd:1")) {
            val loader = object : DataLoader {
                override suspend fun text(path: DataLoader.Path) = profile
            }
            assertFailsWith<IllegalArgumentException> { NgramDetector.create(listOf(Language.ENGLISH), loader) }
        }
    }

    @Test
    fun `trigram probabilities survive the growth of their array`() {
        // Index 1 is set again, so the one-entry array stays; index 0 then grows it into a full
        // array of 3 that keeps 0.25 at index 1.
        var array = OneOptimizedFloatArray(1, 0.5f).set(1, 0.25f, 3)
        array = array.set(0, 0.75f, 3).set(2, 0.125f, 3)
        assertEquals(listOf(0.75f, 0.25f, 0.125f), List(3) { array[it] })
    }

    @Test
    fun `the most probable language is listed first`() {
        val detected = listOf(DetectedLanguage(Language.GERMAN, 0.1), DetectedLanguage(Language.ENGLISH, 0.9))
        // compareTo is reversed on probability, so sorted() puts 0.9 before 0.1.
        assertEquals(Language.ENGLISH, detected.sorted().first().lang)
    }
}
