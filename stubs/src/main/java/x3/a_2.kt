// Stand-in for the maker's logger SDK (a log filter); written from the calls in GamebaseAlriZo.
package x3

import v3.b_2

/**
 * A named filter: an entry that [matches] is dropped instead of sent.
 */
class a_2(private val name: String, private val matches: (b_2) -> Boolean) {
    /** The filter's name. */
    fun b(): String = name

    /** Whether the filter drops [entry]. */
    fun a(entry: b_2): Boolean = matches(entry)
}
