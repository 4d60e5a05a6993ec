package fish.evatuna.metamorphosis.util

/**
 * A set that keeps at most capacity entries and drops the least recently used first.
 * Safe to share between threads.
 */
class LRUHashSet<T>(private val capacity: Int = 1000) {
    private val entries = object : LinkedHashMap<T, Boolean>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<T, Boolean>): Boolean = size > capacity
    }

    @Synchronized
    fun add(element: T) {
        entries[element] = true
    }

    @Synchronized
    fun has(element: T): Boolean = entries[element] != null
}
