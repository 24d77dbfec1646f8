package ai.grazie.detector.utils.collections.array

/** A float for each language index, 0f where none was set. */
sealed class OptimizedFloatArray {
    abstract operator fun get(index: Int): Float

    /**
     * Returns the array that holds [value] at [index] beside every earlier value: this one where it
     * can hold it, else a new one of [size] entries.
     */
    abstract fun set(index: Int, value: Float, size: Byte): OptimizedFloatArray
}

/** Holds a single entry. */
class OneOptimizedFloatArray(private val index: Int, private var value: Float) : OptimizedFloatArray() {
    override fun get(index: Int) = if (index == this.index) value else 0f

    override fun set(index: Int, value: Float, size: Byte): OptimizedFloatArray {
        if (index == this.index) {
            this.value = value
            return this
        }
        val values = FloatArray(size.toInt())
        values[this.index] = this.value
        values[index] = value
        return FullOptimizedFloatArray(values)
    }
}

/** Holds a float for every index. */
class FullOptimizedFloatArray(private val values: FloatArray) : OptimizedFloatArray() {
    override fun get(index: Int) = values[index]

    override fun set(index: Int, value: Float, size: Byte): OptimizedFloatArray {
        values[index] = value
        return this
    }
}
