/*
 * Content-type function giving null for every category item.
 */
package com.quatavex.sgmusiclibrary.ui.screens

object CategoriesNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
