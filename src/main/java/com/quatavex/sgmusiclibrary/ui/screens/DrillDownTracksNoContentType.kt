/*
 * Content-type function giving null for every drill-down track item.
 */
package com.quatavex.sgmusiclibrary.ui.screens

object DrillDownTracksNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
