// Stand-in for the maker's push SDK (the result of its calls); written from the calls in
// PushAdapter.
package pushclient

/**
 * The result of a push SDK call: success, or a code (100 not initialized, 105 token not
 * registered, ...) with its message and cause.
 */
class PushResult internal constructor(val code: Int, val message: String?, val exception: Throwable? = null) {
    val isSuccess: Boolean
        get() = code == 0

    companion object {
        internal val SUCCESS = PushResult(0, "OK")
    }
}
