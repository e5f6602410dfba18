/*
 * Maps an index, passed untyped and cast to Number, to the content type of that item.
 */
package com.quatavex.sgmusiclibrary.ui.screens

class RemoteCategoryContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    operator fun invoke(index: Int): Any? = contentType(items[index])
}
