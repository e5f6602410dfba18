/*
 * Maps a lazy-list index to the content type of the category name there.
 */
package com.quatavex.sgmusiclibrary.ui.screens

class CategoryContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
