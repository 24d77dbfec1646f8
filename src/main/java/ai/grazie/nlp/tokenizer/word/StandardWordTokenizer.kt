package ai.grazie.nlp.tokenizer.word

object StandardWordTokenizer {
    /** Letters and digits, with apostrophes and hyphens inside a word. */
    private val word = Regex("[\\p{L}\\p{N}]+(?:['’-][\\p{L}\\p{N}]+)*")

    /** The words of [text], without the spaces and punctuation between them. */
    fun words(text: String): List<String> = word.findAll(text).map { it.value }.toList()
}
