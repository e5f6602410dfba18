package com.quatavex.sgmusiclibrary.ui

/** Case-insensitive comparator used when sorting genres. */
class GenresComparator : Comparator<String> {
    /**
     * lowercase() ignores the locale; "Rock" and "rock" compare equal and keep their input order.
     */
    override fun compare(a: String, b: String): Int = compareValues(a.lowercase(), b.lowercase())
}
