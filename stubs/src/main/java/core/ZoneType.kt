// Stand-in for the maker's push SDK (its server zone); written from the calls in PushAdapter.
package core

/**
 * The zone of the push server.
 */
enum class ZoneType {
    REAL, ALPHA, DEV
}
