package com.quatavex.sgmusiclibrary.remote

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.webrtc.PeerConnection

/** The relay to dial; the system property sg.signaling.url points runs and tests at this machine. */
private val SIGNALING_URL = System.getProperty("sg.signaling.url", "wss://signaling.example/ws")
/**
 * 45 × 60 × 1,000 = 2,700,000 ms.
 */
private const val TURN_REFRESH_INTERVAL_MS = 45 * 60 * 1_000L
private const val RECONNECT_DELAY_MS = 5_000L

/** STUN server used as fallback before TURN credentials arrive. */
private val STUN_ONLY: List<PeerConnection.IceServer> =
    listOf(PeerConnection.IceServer.builder(System.getProperty("sg.stun.url", "stun:stun.l.google.com:19302")).createIceServer())

/**
 * Manages the persistent WebSocket connection to the pairing signaling server.
 *
 * Handles:
 * - `register` on connect
 * - Periodic `get_turn_credentials` refresh (every 45 min)
 * - Forwarding `signal` frames to [onSignal]
 * - Forwarding pair lifecycle events to [onPairApproved] / [onPairDeclined]
 */
class SignalingClient(
    private val scope: CoroutineScope,
    private val deviceUuid: String,
) {
    // ── Public callbacks ──────────────────────────────────────────────────────

    /** Called when an inbound signal arrives. */
    var onSignal: ((fromUuid: String, payload: JsonObject) -> Unit)? = null

    /** Called when the remote peer declines a pair request. */
    var onPairDeclined: (() -> Unit)? = null

    /** Called when the remote peer approves a pair request. Provides (peerUuid, peerName, sharedToken). */
    var onPairApproved: ((String, String, String) -> Unit)? = null

    /** Called when the server sends an error frame. */
    var onPairError: ((String) -> Unit)? = null

    // ── State ─────────────────────────────────────────────────────────────────

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    // Written from OkHttp's listener thread and read by callers of iceServers on other threads.
    @Volatile private var cachedIceServers: List<PeerConnection.IceServer>? = null

    // STUN-only until the first turn_credentials frame arrives. Nothing clears the cache, so it
    // survives reconnects.
    val iceServers: List<PeerConnection.IceServer>
        get() = cachedIceServers ?: STUN_ONLY

    // ── Internal ──────────────────────────────────────────────────────────────

    private val json = Json { ignoreUnknownKeys = true }
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS) // keep-alive pings to detect dead connections
        .build()
    private var webSocket: WebSocket? = null

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Starts the WebSocket connection with automatic reconnect.
     */
    fun start() {
        scope.launch { connectLoop() }
    }

    /** Closes the current WebSocket connection. */
    fun stop() {
        webSocket?.close(1000, "App stopping")
        webSocket = null
    }

    /** Forcibly cancels the current WebSocket, triggering the reconnect loop. */
    fun forceReconnect() {
        // cancel() reports through onFailure, which completes the deferred; the loop then
        // reconnects after RECONNECT_DELAY_MS.
        webSocket?.cancel()
    }

    /**
     * Sends a pair request for [pairingCode].
     */
    fun sendPairRequest(pairingCode: String, requesterName: String) {
        // JsonPrimitive renders as a quoted, escaped JSON string, so user-entered text with quotes
        // cannot break the frame.
        webSocket?.send("""{"type":"pair_request","pairing_code":${JsonPrimitive(pairingCode)},"requester_name":${JsonPrimitive(requesterName)}}""")
    }

    /**
     * Sends a JSON [payload] to [targetUuid] via the signaling server relay.
     *
     * @return false if the WebSocket is not currently open.
     */
    fun sendSignal(targetUuid: String, token: String, payload: String): Boolean =
        webSocket?.send("""{"type":"signal","target_uuid":"$targetUuid","token":"$token","payload":$payload}""") ?: false

    /**
     * Requests fresh TURN credentials from the server.
     * Called automatically on connect and every [TURN_REFRESH_INTERVAL_MS].
     */
    fun sendGetTurnCredentials() {
        webSocket?.send("""{"type":"get_turn_credentials"}""")
    }

    // ── Private connection loop ───────────────────────────────────────────────

    private suspend fun connectLoop() {
        while (true) {
            val disconnected = CompletableDeferred<Unit>()
            val request = Request.Builder().url(SIGNALING_URL).build()
            webSocket = client.newWebSocket(request, object : WebSocketListener() {

                override fun onOpen(ws: WebSocket, response: Response) {
                    _connected.value = true
                    ws.send("""{"type":"register","device_uuid":"$deviceUuid"}""")
                    sendGetTurnCredentials()
                }

                override fun onMessage(ws: WebSocket, text: String) = dispatch(text)

                override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                    _connected.value = false
                    disconnected.complete(Unit)
                }

                override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                    _connected.value = false
                    disconnected.complete(Unit)
                }
            })

            // Periodic TURN refresh for the lifetime of this connection.
            val refreshJob = scope.launch {
                while (true) {
                    // The delay comes first, because onOpen already requests credentials at
                    // connect time.
                    delay(TURN_REFRESH_INTERVAL_MS)
                    sendGetTurnCredentials()
                }
            }

            // Suspends until this connection fails or closes. Both callbacks complete the same
            // deferred, and a second complete() is a no-op, so a failure followed by a close
            // cannot wake the loop twice.
            disconnected.await()
            // Each connection gets its own refresh job. Cancelling it here keeps refreshers from
            // piling up across reconnects.
            refreshJob.cancel()
            // Until the next connection is made, every send method finds null and does nothing;
            // sendSignal returns false.
            webSocket = null

            // Waits after every drop, including a failed first dial, so an unreachable relay is
            // retried every 5 s rather than in a tight loop.
            delay(RECONNECT_DELAY_MS)
        }
    }

    private fun dispatch(text: String) {
        // Frames that are not a JSON object are dropped silently.
        val msg = try {
            json.parseToJsonElement(text).jsonObject
        } catch (_: Exception) { return }

        // Unknown types, and frames missing a required field, are ignored without invoking any
        // callback.
        when (msg["type"]?.jsonPrimitive?.content) {
            "signal" -> onSignal?.invoke(
                msg["from_uuid"]?.jsonPrimitive?.content ?: return,
                msg["payload"]?.jsonObject ?: return,
            )
            "pair_approved" -> onPairApproved?.invoke(
                msg["peer_uuid"]?.jsonPrimitive?.content  ?: return,
                msg["peer_name"]?.jsonPrimitive?.content  ?: return,
                msg["shared_token"]?.jsonPrimitive?.content ?: return,
            )
            "pair_declined"  -> onPairDeclined?.invoke()
            "error"          -> onPairError?.invoke(msg["message"]?.jsonPrimitive?.content ?: "Unknown error")
            "turn_credentials" -> {
                // Non-string URL entries are dropped. If urls, username or credential is missing,
                // the previous cache is kept.
                val urls     = msg["urls"]?.jsonArray?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content } ?: return
                val username = msg["username"]?.jsonPrimitive?.content ?: return
                val password = msg["credential"]?.jsonPrimitive?.content ?: return
                val turnServer = PeerConnection.IceServer.builder(urls)
                    .setUsername(username)
                    .setPassword(password)
                    .createIceServer()
                // Replaces the whole list in one volatile write, so readers see either the old or
                // the new list, never a mix. STUN stays first and TURN is appended.
                cachedIceServers = STUN_ONLY + turnServer
            }
        }
    }
}
