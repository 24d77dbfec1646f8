/*
 * Builds mutable maps backed by fastutil open-hash maps, one with object values and one with int
 * values, and collects an iterable into a set that keeps insertion order.
 */
package ai.grazie.utils

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap

object CollectionFactory {
    fun <K, V> smallMemoryFootprintMap(): MutableMap<K, V> = Object2ObjectOpenHashMap()

    fun <K> smallMemoryFootprintIntValueMap(): MutableMap<K, Int> = Object2IntOpenHashMap()
}

/** Distinct elements in the order they are first seen. */
fun <T> Iterable<T>.toLinkedSet(): LinkedHashSet<T> = toCollection(LinkedHashSet())
