package app.collections.view

import kotlin.collections.builders.MapBuilder

/**
 * A live key view over backing. Removing or clearing changes the map, and adding keys always
 * throws.
 */
internal class BuilderKeySet<E>(private val backing: MapBuilder<E, *>) : AbstractMutableSet<E>() {
    override val size: Int
        get() = backing.size

    override fun add(o: E): Boolean {
        throw UnsupportedOperationException()
    }

    override fun addAll(elements: Collection<E>): Boolean {
        throw UnsupportedOperationException()
    }

    override fun clear() {
        backing.clear()
    }

    override fun isEmpty(): Boolean {
        return backing.isEmpty()
    }

    override fun contains(o: E): Boolean {
        return backing.containsKey(o)
    }

    override fun iterator(): MutableIterator<E> {
        return backing.B()
    }

    override fun remove(o: E): Boolean {
        // Reports a removal only when backing.I returns zero or more; a negative result means
        // nothing was removed.
        return backing.I(o) >= 0
    }

    override fun removeAll(elements: Collection<E>): Boolean {
        // backing.j() runs before the inherited bulk removal that walks this view's iterator.
        backing.j()
        return super.removeAll(elements)
    }

    override fun retainAll(elements: Collection<E>): Boolean {
        backing.j()
        return super.retainAll(elements)
    }
}
