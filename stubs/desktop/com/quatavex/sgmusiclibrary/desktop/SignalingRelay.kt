// Stand-in for SG Music Library's signaling server, which can't be had here: a WebSocket relay on this
// machine that speaks what the app's SignalingClient sends and expects. Registered devices are reached by
// their uuid; a pair request goes to the other devices, and a desktop's answer goes back to the requester.
package com.quatavex.sgmusiclibrary.desktop

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class SignalingRelay(port: Int) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    private val devices = ConcurrentHashMap<String, WebSocket>()

    init {
        isReuseAddr = true
    }

    fun isRegistered(uuid: String) = devices.containsKey(uuid)

    private fun uuidOf(socket: WebSocket): String? = devices.entries.firstOrNull { it.value === socket }?.key

    override fun onMessage(socket: WebSocket, text: String) {
        val msg = try { Json.parseToJsonElement(text).jsonObject } catch (e: Exception) { return }
        fun field(name: String) = msg[name]?.jsonPrimitive?.content
        when (field("type")) {
            "register" -> field("device_uuid")?.let { devices[it] = socket }
            // No TURN server is run here: the peers reach each other on this machine's own addresses.
            "get_turn_credentials" -> {}
            "pair_request" -> {
                val from = uuidOf(socket) ?: return
                val others = devices.filterKeys { it != from }.values
                if (others.isEmpty()) {
                    socket.send("""{"type":"error","message":"No desktop is waiting for a pairing code."}""")
                    return
                }
                val forward = JsonObject(msg + ("from_uuid" to JsonPrimitive(from))).toString()
                others.forEach { it.send(forward) }
            }
            "pair_response" -> {
                val target = devices[field("target_uuid")] ?: return
                target.send(
                    if (field("approved") == "true") {
                        buildJsonObject {
                            put("type", "pair_approved")
                            put("peer_uuid", uuidOf(socket))
                            put("peer_name", field("peer_name"))
                            put("shared_token", field("shared_token"))
                        }.toString()
                    } else {
                        """{"type":"pair_declined"}"""
                    },
                )
            }
            "signal" -> {
                val target = devices[field("target_uuid")] ?: return
                target.send(
                    buildJsonObject {
                        put("type", "signal")
                        put("from_uuid", uuidOf(socket))
                        put("token", field("token"))
                        put("payload", msg["payload"] ?: return)
                    }.toString(),
                )
            }
        }
    }

    override fun onOpen(socket: WebSocket, handshake: ClientHandshake) {}

    override fun onClose(socket: WebSocket, code: Int, reason: String?, remote: Boolean) {
        devices.values.remove(socket)
    }

    override fun onError(socket: WebSocket?, e: Exception) {}

    override fun onStart() {}
}
