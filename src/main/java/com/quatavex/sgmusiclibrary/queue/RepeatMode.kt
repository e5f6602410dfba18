/*
 * Gives each repeat mode a string wire value; parsing is case-sensitive, and any unmatched string
 * falls back to OFF.
 */
package com.quatavex.sgmusiclibrary.queue

enum class RepeatMode(val wireValue: String) {
    OFF("off"),
    ALL("all"),
    ONE("one");

    companion object {
        fun fromWireValue(v: String): RepeatMode =
            entries.firstOrNull { it.wireValue == v } ?: OFF
    }
}
