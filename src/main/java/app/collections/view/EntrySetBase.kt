package app.collections.view

/**
 * contains and remove are final and route to the two hooks below, so subclasses change their
 * behaviour only through those hooks.
 */
internal abstract class EntrySetBase<E: Map.Entry<K, V>, K, V> : AbstractMutableSet<E>() {
    final override fun contains(element: E): Boolean {
        return containsEntryInBacking(element)
    }

    final override fun remove(element: E): Boolean {
        return removeEntryFromBacking(element)
    }

    abstract fun containsEntryInBacking(entry: Map.Entry<K, V>): Boolean

    /**
     * Takes Map.Entry<*, *> so that entries of any key and value types can be passed.
     */
    abstract fun removeEntryFromBacking(entry: Map.Entry<*, *>): Boolean
}
