package ai.grazie.detector.ngram

import ai.grazie.utils.mpp.ResourceDataLoader
import kotlinx.coroutines.runBlocking

/** Prints the language of the text given on the command line, then each likely language with its probability. */
fun main(args: Array<String>) = runBlocking {
    val detector = NgramDetector.create(NgramDetector.supported, ResourceDataLoader)
    val result = detector.detect(args.joinToString(" "), isReliable = true)
    println(result.preferred)
    for (detected in result.detected) println("${detected.lang} ${detected.probability}")
}
