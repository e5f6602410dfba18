package com.quatavex.sgmusiclibrary.data.scanner

private val SUPPORTED_EXTENSIONS: Set<String> = setOf("mp3", "flac", "m4a", "wav")
