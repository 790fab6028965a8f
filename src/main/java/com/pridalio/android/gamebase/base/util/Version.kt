/*
 * Parses a version string into five parts and compares versions by them. The init block splits the
 * input with a regex into major, minor, patch and two word parts, each wrapped in VersionPart,
 * where any empty or missing piece becomes "0". compareTo walks the parts in that order and stops
 * at the first difference, while equals and hashCode use the parts' raw text.
 */
package com.pridalio.android.gamebase.base.util

import java.util.LinkedList

class Version(input: String = "0") {
    private val major: VersionPart
    private val minor: VersionPart
    private val patch: VersionPart
    private val preRelease: VersionPart
    private val buildMetadata: VersionPart

    init {
        // Every group is optional, so find always matches at the start. For "1.2.3-beta-1" the
        // groups are 1, 2, 3, beta and 1; for "2.0" they are 2, 0 and three empties that
        // VersionPart turns into "0".
        val parts = "(\\d*)[.]?(\\d*)[.]?(\\d*)[-]?(\\w+)?[-]?(\\w+)?".toRegex()
            .find(input)
            ?.groupValues
            ?.drop(1)
        this.major = VersionPart(parts, 0)
        this.minor = VersionPart(parts, 1)
        this.patch = VersionPart(parts, 2)
        this.preRelease = VersionPart(parts, 3)
        this.buildMetadata = VersionPart(parts, 4)
    }

    private class VersionPart(val value: String = "0") {
        constructor(parts: Array<String>?, index: Int) : this(if (parts.isNullOrEmpty() || index < 0 || index >= parts.size || parts[index].isEmpty()) "0" else parts[index])
        constructor(list: List<String>?, index: Int) : this(list?.let { it.toTypedArray() }, index) {}

        // Numeric parts rank above non-numeric ones; two non-numeric parts compare as text.
        operator fun compareTo(other: VersionPart): Int {
            var thisInt: Int? = null
            var otherInt: Int? = null
            try {
                // A value too large for Int also fails here and is then compared as text.
                thisInt = value.toInt()
            } catch (e: NumberFormatException) {
            }
            try {
                otherInt = other.value.toInt()
            } catch (e: NumberFormatException) {
            }
            if (thisInt != null && otherInt != null) {
                return thisInt.compareTo(otherInt)
            } else if (thisInt != null) {
                // A number outranks a word, so "1.0.0" (pre-release "0") sorts after "1.0.0-beta".
                return 1
            } else if (otherInt != null) {
                return -1
            }

            return value.compareTo(other.value)
        }

        override fun equals(other: Any?): Boolean {
            if (other == null) {
                return false
            }
            if (other !is VersionPart) {
                return false
            }
            return this.value == other.value
        }

        override fun hashCode(): Int {
            return value.hashCode()
        }
    }

    operator fun compareTo(other: Version): Int {
        // Compares the pair at index and recurses to the next pair only on a tie; it returns 0
        // once the last pair also ties.
        fun List<Pair<VersionPart, VersionPart>>.compareFrom(index: Int): Int {
            val (current, other) = get(index)
            return when {
                current < other -> -1
                current > other -> 1
                index + 1 >= size -> 0
                else -> compareFrom(index = index + 1)
            }
        }
        return LinkedList<Pair<VersionPart, VersionPart>>()
            .apply {
                add(major to other.major)
                add(minor to other.minor)
                add(patch to other.patch)
                add(preRelease to other.preRelease)
                add(buildMetadata to other.buildMetadata)
            }
            .compareFrom(0)
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other !is Version) {
            return false
        }
        return (
                this.major == other.major &&
                        this.minor == other.minor &&
                        this.patch == other.patch &&
                        this.preRelease == other.preRelease &&
                        this.buildMetadata == other.buildMetadata)
    }

    /**
     * Uses the standard 31-multiplier hash over the parts in the same order as equals, so equal
     * versions hash alike.
     */
    override fun hashCode(): Int {
        var result = major.hashCode()
        result = 31 * result + minor.hashCode()
        result = 31 * result + patch.hashCode()
        result = 31 * result + preRelease.hashCode()
        result = 31 * result + buildMetadata.hashCode()
        return result
    }
}
