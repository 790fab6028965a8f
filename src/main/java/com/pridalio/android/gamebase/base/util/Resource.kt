/*
 * Names a typed value to look up and carries its result; type feeds resource lookups, and NotFound
 * marks failure.
 */
package com.pridalio.android.gamebase.base.util

internal sealed class Resource(val name: String, val type: String) {
    object NotFound : Resource(name = "", type = "")
    class StringResource(name: String, val value: String = "") : Resource(name = name, type = "string")
    class BooleanResource(name: String, val value: Boolean = false) : Resource(name = name, type = "bool")
}
