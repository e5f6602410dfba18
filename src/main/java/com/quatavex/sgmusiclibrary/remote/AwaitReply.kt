/*
 * reads string messages from the session inbox one at a time and parses each as JSON. It returns
 * the first object whose type field equals expectType, and throws IOException when an error type
 * arrives first.
 */
package com.quatavex.sgmusiclibrary.remote

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// read inbox messages until one matches the expected type, surfacing errors
internal class AwaitReply(
    private val session: PeerSession,
    private val expectType: String,
) : suspend (CoroutineScope) -> JsonObject {
    override suspend fun invoke(scope: CoroutineScope): JsonObject {
        while (true) {
            val msg = session.inbox.receive()
            // each receive consumes the message, so any message skipped here is gone for later
            // readers of the inbox.
            if (msg !is String) continue
            val payload = try {
                JSON.parseToJsonElement(msg).jsonObject
            } catch (e: Exception) {
                continue
            }
            when (payload["type"]?.jsonPrimitive?.content) {
                "error" -> throw IOException(payload["message"]?.jsonPrimitive?.content ?: "Remote error")
                expectType -> return payload
            }
        }
    }
}
