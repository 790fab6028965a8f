// Stand-in for the maker's logger SDK (its listener); written from GamebaseAlriZo's implementation.
package v3

import x3.a_2

/**
 * Hears what became of each entry: sent ([a]), dropped by a filter ([b]), kept ([c]) or failed
 * ([d]).
 */
interface i_2 {
    fun a(entry: b_2)

    fun b(entry: b_2, filter: a_2)

    fun c(entry: b_2)

    fun d(entry: b_2, exception: Exception)
}
