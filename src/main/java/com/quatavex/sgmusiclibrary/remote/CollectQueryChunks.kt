/*
 * drains the session inbox, skipping non-string or unparsable messages. It appends every element
 * of each query_chunk data array to the caller's list and returns when query_end arrives.
 */
package com.quatavex.sgmusiclibrary.remote

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// collect query_chunk track arrays until query_end, throwing on an error message
internal class CollectQueryChunks(
    private val session: PeerSession,
    private val tracks: MutableList<RemoteTrack>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            val msg = session.inbox.receive()
            if (msg !is String) continue
            val payload = try {
                JSON.parseToJsonElement(msg).jsonObject
            } catch (e: Exception) {
                continue
            }
            // on error, tracks added from earlier chunks stay in the caller's list.
            when (payload["type"]?.jsonPrimitive?.content) {
                "error" -> throw IOException(payload["message"]?.jsonPrimitive?.content ?: "Remote error")
                "query_chunk" -> payload["data"]?.jsonArray
                    ?.forEach { el -> tracks.add(el.jsonObject.toRemoteTrack()) }
                "query_end" -> return
            }
        }
    }
}
