package com.quatavex.sgmusiclibrary.ui

/** Case-insensitive comparator used when sorting albums. */
class RemoteLibraryViewModelAlbumsLambdaInlinedSortedByClosure5x1 : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(a.lowercase(), b.lowercase())
}
