/*
 * Drains the same session inbox during the transfer phase, passing binary frames on in the order
 * they arrive. The loop ends when either `onEnd` or `onError` is called, and no other callback
 * follows it.
 */
package com.quatavex.sgmusiclibrary.remote

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Forwards binary frames to [onChunk] until `file_end` or a peer `error` arrives.
 * Unparseable text and text messages of any other type are skipped.
 */
internal class ForwardFileChunks(
    private val session: PeerSession,
    private val onChunk: (ByteArray) -> Unit,
    private val onEnd: () -> Unit,
    private val onError: (String) -> Unit,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            when (val msg = session.inbox.receive()) {
                is ByteArray -> onChunk(msg)
                is String -> {
                    val obj = try {
                        JSON.parseToJsonElement(msg).jsonObject
                    } catch (e: Exception) {
                        // A malformed text frame is dropped, and the transfer continues.
                        continue
                    }
                    when (obj["type"]?.jsonPrimitive?.content) {
                        "file_end" -> {
                            onEnd()
                            return
                        }
                        "error" -> {
                            // An error without a `message` field reports an empty string, whereas
                            // `AwaitFileStart` substitutes "Remote error".
                            onError(obj["message"]?.jsonPrimitive?.content ?: "")
                            return
                        }
                    }
                }
            }
        }
    }
}
