package com.quatavex.sgmusiclibrary.ui

/** Case-insensitive comparator used when sorting albums. */
class AlbumsComparator : Comparator<String> {
    /**
     * lowercase() ignores the locale; names differing only in case compare equal.
     */
    override fun compare(a: String, b: String): Int = compareValues(a.lowercase(), b.lowercase())
}
