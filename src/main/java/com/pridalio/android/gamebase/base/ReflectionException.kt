package com.pridalio.android.gamebase.base

/**
 * Thrown when a class or member that is looked up by name at runtime cannot be found or called.
 */
class ReflectionException(message: String?, cause: Throwable? = null) : Exception(message, cause)
