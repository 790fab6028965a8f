package app.collections.view

import kotlin.collections.builders.MapBuilder

/**
 * A live view over backing: size, clear and removals act on the map itself. Entries cannot be
 * added through it.
 */
internal class BuilderEntrySet<K, V>(private val backing: MapBuilder<K, V>) : EntrySetBase<Map.Entry<K ,V>, K, V>() {
    override val size: Int
        get() = backing.size

    override fun add(element: Map.Entry<K, V>): Boolean {
        throw UnsupportedOperationException()
    }

    override fun addAll(elements: Collection<Map.Entry<K, V>>): Boolean {
        throw UnsupportedOperationException()
    }

    override fun clear() {
        backing.clear()
    }

    override fun isEmpty(): Boolean {
        return backing.isEmpty()
    }

    override fun iterator(): MutableIterator<Map.Entry<K, V>> {
        return backing.q()
    }

    override fun removeAll(elements: Collection<Map.Entry<K, V>>): Boolean {
        // backing.j() runs before the inherited bulk operation, which walks the iterator and
        // removes through it.
        backing.j()
        return super.removeAll(elements)
    }

    override fun retainAll(elements: Collection<Map.Entry<K, V>>): Boolean {
        backing.j()
        return super.retainAll(elements)
    }

    override fun containsAll(elements: Collection<Map.Entry<K, V>>): Boolean {
        return backing.l(elements)
    }

    override fun containsEntryInBacking(entry: Map.Entry<K, V>): Boolean {
        return backing.m(entry)
    }

    override fun removeEntryFromBacking(entry: Map.Entry<*, *>): Boolean {
        return backing.G(entry)
    }
}
