/*
 * Checks that Version compares its dot-separated parts as numbers, treating missing trailing parts
 * as zero. A pre-release suffix ranks below the release. The string extension isVersionAtLeast
 * applies the same ordering.
 */
package com.pridalio.android.gamebase.base.util

import app.util2.isVersionAtLeast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionTest {
    @Test
    fun comparesNumericPartsByValue() {
        // 10 beats 9 as a number, though "9" sorts after "10" as text.
        assertTrue(Version("1.10.0") > Version("1.9.9"))
        assertTrue(Version("2") > Version("1.99.99"))
        // The missing third part counts as 0, and equals agrees with compareTo.
        assertEquals(0, Version("1.2").compareTo(Version("1.2.0")))
        assertEquals(Version("1.2"), Version("1.2.0"))
    }

    @Test
    fun preReleaseAndBuildPartsRankBelowTheRelease() {
        assertTrue(Version("1.0.0") > Version("1.0.0-beta"))
        assertTrue(Version("1.0.0-beta") > Version("1.0.0-alpha"))
        // Suffixes compare part by part, so rc-2 is above rc-1.
        assertTrue(Version("1.0.0-rc-2") > Version("1.0.0-rc-1"))
        assertNotEquals(Version("1.0.0-rc-1"), Version("1.0.0-rc-2"))
    }

    @Test
    fun isVersionAtLeast() {
        assertTrue("2.66.1".isVersionAtLeast("2.66.1"))
        // 66 is above 9, so 2.66.1 is at least 2.9.
        assertTrue("2.66.1".isVersionAtLeast("2.9"))
        assertFalse("2.66.1".isVersionAtLeast("2.67.0"))
    }
}
