/*
 * An IllegalStateException subtype with no state of its own; each constructor passes its message
 * and cause straight to the superclass.
 */
package com.pridalio.android.gamebase.base.validate

class InvalidEncryptionException : IllegalStateException {
    constructor() : super()
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
    constructor(cause: Throwable) : super(cause)
}
