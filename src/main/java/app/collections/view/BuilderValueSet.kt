package app.collections.view

import kotlin.collections.builders.MapBuilder

/**
 * A plain collection rather than a set, because values can repeat. clear and remove act on
 * backing.
 */
internal class BuilderValueSet<V>(private val backing: MapBuilder<*, V>) : AbstractMutableCollection<V>() {
    override val size: Int
        get() = backing.size

    override fun add(o: V): Boolean {
        throw UnsupportedOperationException()
    }

    override fun addAll(elements: Collection<V>): Boolean {
        throw UnsupportedOperationException()
    }

    override fun clear() {
        backing.clear()
    }

    override fun isEmpty(): Boolean {
        return backing.isEmpty()
    }

    override fun contains(o: V): Boolean {
        // Answers through backing.containsValue, so the result matches the map's current contents.
        return backing.containsValue(o)
    }

    override fun iterator(): MutableIterator<V> {
        return backing.M()
    }

    override fun remove(o: V): Boolean {
        return backing.K(o)
    }

    override fun removeAll(elements: Collection<V>): Boolean {
        // backing.j() runs before the inherited bulk removal that walks this view's iterator.
        backing.j()
        return super.removeAll(elements)
    }

    override fun retainAll(elements: Collection<V>): Boolean {
        backing.j()
        return super.retainAll(elements)
    }
}
