// Stand-in for the maker's logger SDK (the error of a failed send); written from the calls in
// GamebaseAlriZo.
package com.nhncloud.android.logger.api

/**
 * Why an entry was not sent: a code ([a]), a message and extra details ([b]).
 */
class LoggingException(private val code: Int, message: String, private val extras: Map<String, String>?) :
    Exception(message) {
    fun a(): Int = code

    fun b(): Details = Details(extras)

    class Details(private val extras: Map<String, String>?) {
        fun b(): Map<String, String>? = extras
    }
}
