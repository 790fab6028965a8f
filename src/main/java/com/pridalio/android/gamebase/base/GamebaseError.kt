/*
 * Builds GamebaseException instances from a numeric code, taking the base text from a fixed table
 * so that every error with the same code starts with the same message. Callers pass a domain
 * naming where the error arose. newError uses the table text alone. newErrorWithAppendMessage adds
 * the caller's detail after that text, separated by a space. Both accept an optional cause.
 */
package com.pridalio.android.gamebase.base

/**
 * Makes the library's errors: each code has a standard message, to which a caller may append
 * its own detail.
 */
object GamebaseError {
    /**
     * Codes missing from this map still work, because newErrorMessage makes a generic text for
     * them.
     */
    private val messages = mapOf(
        1 to "Gamebase is not initialized.",
        2 to "The user is not logged in.",
        3 to "A parameter is invalid.",
        4 to "The JSON is invalid.",
        5 to "The user did not grant a permission.",
        10 to "This operation is not supported.",
        33 to "Encryption failed.",
        999 to "The server answer is invalid.",
        2001 to "Launching information is not available.",
        3001 to "The user canceled the login.",
        3009 to "Login through the web view failed.",
        3011 to "The user was logged out.",
        3999 to "An authentication error occurred.",
        4001 to "In-app purchase is not initialized.",
        4006 to "The product does not exist.",
        4999 to "An in-app purchase error occurred.",
        5101 to "Push registration failed.",
        5999 to "A push error occurred.",
        6048 to "The logger failed.",
        6049 to "The preferences are not available.",
        6901 to "The image notice timed out.",
        6924 to "A terms update is already in progress.",
        6925 to "The terms view is already shown.",
        6931 to "The community URL is invalid.",
        6932 to "The community ticket could not be issued.",
        6933 to "The community view is already shown.",
        6941 to "The contact URL is invalid.",
        6942 to "The contact ticket could not be issued.",
        6999 to "A UI error occurred.",
        7001 to "The web view URL is invalid.",
        7002 to "The web view timed out.",
        7003 to "The web view failed to load the page.",
        7999 to "A web view error occurred.",
        8003 to "The image notice type is not supported.",
        8999 to "An image notice error occurred.",
    )

    /**
     * For example, 4001 gives "In-app purchase is not initialized.", while 42 gives "Unknown error
     * (code 42).".
     */
    @JvmStatic
    fun newErrorMessage(code: Int): String = messages[code] ?: "Unknown error (code $code)."

    /**
     * JvmOverloads gives Java callers a two-argument form that passes a null cause.
     */
    @JvmStatic
    @JvmOverloads
    fun newError(domain: String?, code: Int, cause: Throwable? = null): GamebaseException =
        GamebaseException(domain, code, newErrorMessage(code), cause)

    @JvmStatic
    @JvmOverloads
    fun newErrorWithAppendMessage(
        domain: String?,
        code: Int,
        appendMessage: String?,
        cause: Throwable? = null
    ): GamebaseException {
        // For example, (DOMAIN, 3, "'activity' is null.") gives "A parameter is invalid.
        // 'activity' is null.". A null or empty detail leaves just the base text, with no trailing
        // space.
        val message = if (appendMessage.isNullOrEmpty()) newErrorMessage(code) else "${newErrorMessage(code)} $appendMessage"
        return GamebaseException(domain, code, message, cause)
    }
}
