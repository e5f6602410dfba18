/*
 * Runs one WebRTC data-channel link to a remote peer and turns it into typed library requests.
 * connect() builds the PeerConnection and an ordered "control" channel, sends the offer through
 * SignalingClient and waits in stages. The answer arrives separately through onAnswerReceived. The
 * observer installed by wireChannel answers ping and pong itself and puts every other frame into
 * the unbounded inbox: text as String, binary as ByteArray. Each conversation takes
 * conversationLock, empties the inbox, sends one JSON frame and waits for its reply, so only one
 * conversation uses the channel at a time, while the isStreaming flag and the art and transfer
 * jobs keep playback ahead of album-art fetches.
 */
package com.quatavex.sgmusiclibrary.remote

import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.webrtc.DataChannel
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Shared JSON instance; in this file it is only used to parse raw frames into JsonElement trees.
 */
internal val JSON = Json { ignoreUnknownKeys = true }

/**
 * A ping goes out every 5 s while connected; if no pong has arrived for more than 60 s the
 * heartbeat closes the session and marks it FAILED.
 */
private const val HEARTBEAT_INTERVAL_MS = 5_000L
private const val HEARTBEAT_TIMEOUT_MS = 60_000L

/**
 * Lenient mapping: a missing or non-primitive field falls back to 0L or "" for id, title and
 * duration and to null for the rest. track_number is read as text, so both 7 and "7" parse and a
 * non-numeric value becomes null, but a primitive that is not a number still throws from .long for
 * id or duration.
 */
internal fun JsonObject.toRemoteTrack() = RemoteTrack(
    id =          (this["id"] as? JsonPrimitive)?.long ?: 0L,
    title =       (this["title"] as? JsonPrimitive)?.content ?: "",
    artist =      (this["artist"] as? JsonPrimitive)?.content,
    album =       (this["album"] as? JsonPrimitive)?.content,
    track_number = (this["track_number"] as? JsonPrimitive)?.content?.toIntOrNull(),
    duration =    (this["duration"] as? JsonPrimitive)?.long ?: 0L,
    genre =       (this["genre"] as? JsonPrimitive)?.content,
    year =        (this["year"] as? JsonPrimitive)?.content,
)

/**
 * Unlike toRemoteTrack, jsonPrimitive here throws if id or name is present but not a primitive;
 * only an absent key falls back to 0L or "".
 */
internal fun JsonObject.toRemotePlaylist() = RemotePlaylist(
    id =   this["id"]?.jsonPrimitive?.long ?: 0L,
    name = this["name"]?.jsonPrimitive?.content ?: "",
)

/**
 * Adapts the SdpObserver callbacks to optional lambdas; the two failure callbacks take no action.
 */
private fun sdpObserver(
    onCreateSuccess: (SessionDescription) -> Unit = {},
    onSetSuccess: () -> Unit = {},
) = object : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) = onCreateSuccess.invoke(desc)
    override fun onSetSuccess() = onSetSuccess.invoke()
    override fun onCreateFailure(error: String) {}
    override fun onSetFailure(error: String) {}
}

class PeerSession(
    private val factory: PeerConnectionFactory,
    val peerUuid: String,
    private val token: String,
    internal val signalingClient: SignalingClient,
    private val scope: CoroutineScope,
) {
    /**
     * Both are replaced on each connect and set to null by close; sendToChannel does nothing while
     * channel is null.
     */
    private var pc: PeerConnection? = null
    private var channel: DataChannel? = null
    /**
     * Unbounded, so trySend from the WebRTC observer never fails for lack of room; holds String
     * for text frames and ByteArray for binary frames and is emptied before each conversation.
     */
    internal val inbox = kotlinx.coroutines.channels.Channel<Any>(kotlinx.coroutines.channels.Channel.UNLIMITED)

    /**
     * Written from connect, the channel observer and the heartbeat; callers only see the read-only
     * state.
     */
    internal val _state = MutableStateFlow(PeerConnectionState.DISCONNECTED)
    val state = _state.asStateFlow()

    /** Serialises whole request/response conversations on the channel. */
    internal val conversationLock = Mutex()

    // --- dialling (host side) -------------------------------------------------

    /** Create our PeerConnection + DataChannel, send the offer, wait for connected. */
    suspend fun connect() {
        // close(true) tears down any earlier connection without publishing DISCONNECTED, so
        // observers see the move straight to CONNECTING.
        close(true)
        _state.value = PeerConnectionState.CONNECTING

        // Shared with SessionConnectionObserver and later with AwaitIceGatheringComplete, which
        // ties the connection callbacks to the first timed wait.
        val connected = CompletableDeferred<Unit>()
        val observer = SessionConnectionObserver(connected, this)

        // The !! throws if the factory returns no PeerConnection.
        val peer = factory.createPeerConnection(
            PeerConnection.RTCConfiguration(signalingClient.iceServers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            },
            observer,
        )!!
        pc = peer

        // ordered = true makes frames arrive in the order they were sent.
        wireChannel(peer.createDataChannel("control", DataChannel.Init().apply { ordered = true }))

        // Create offer and set local description
        val offerSdp = CompletableDeferred<org.webrtc.SessionDescription>()
        // Offer creation and setLocalDescription are callback-based; each is bridged to a
        // CompletableDeferred and awaited before the next step starts.
        peer.createOffer(sdpObserver({ offerSdp.complete(it) }), MediaConstraints())
        val offer = offerSdp.await()
        val descSet = CompletableDeferred<Unit>()
        peer.setLocalDescription(
            sdpObserver { descSet.complete(Unit) },
            offer,
        )
        descSet.await()
        
        // Three timed waits follow: 30 s, 15 s, and 25 s after the offer is sent. Any timeout
        // leaves the state FAILED and returns.
        try {
            withTimeout(30_000, AwaitIceGatheringComplete(connected))
        } catch (e: TimeoutCancellationException) {
            _state.value = PeerConnectionState.FAILED
            return
        }

        try {
            withTimeout(15_000, AwaitSignalingConnected(this))
        } catch (e: TimeoutCancellationException) {
            _state.value = PeerConnectionState.FAILED
            return
        }

        // The local description is read again after the waits rather than reusing offer; a null
        // description fails the attempt.
        val localOffer = peer.localDescription
        if (localOffer == null) {
            _state.value = PeerConnectionState.FAILED
            return
        }

        // JsonPrimitive renders the SDP as a quoted, escaped JSON string, and canonicalForm gives
        // the lowercase type such as "offer".
        val payload = """{"kind":"offer","sdp":${JsonPrimitive(localOffer.description)},"type":"${localOffer.type.canonicalForm()}"}"""
        if (!signalingClient.sendSignal(peerUuid, token, payload)) {
            _state.value = PeerConnectionState.FAILED
            return
        }

        try {
            withTimeout(25_000, AwaitConnectionSettled(this))
        } catch (e: TimeoutCancellationException) {
            _state.value = PeerConnectionState.FAILED
        }
    }

    /**
     * Does nothing if pc is null, for example after close.
     */
    fun onAnswerReceived(sdp: String, type: String) {
        val desc = org.webrtc.SessionDescription(
            org.webrtc.SessionDescription.Type.fromCanonicalForm(type), sdp,
        )
        pc?.setRemoteDescription(sdpObserver(), desc)
    }

    /**
     * fromConnect skips the DISCONNECTED update so connect can publish CONNECTING itself.
     * Heartbeat and transfer jobs are cancelled here, but an album-art job is not.
     */
    fun close(fromConnect: Boolean = false) {
        heartbeatJob?.cancel()
        heartbeatJob = null
        currentTransferJob?.cancel()
        currentTransferJob = null
        pc?.close()
        pc = null
        // Once channel is null, the old channel's observer ignores later state changes through its
        // channel !== dc check.
        channel?.close()
        channel = null
        if (!fromConnect) _state.value = PeerConnectionState.DISCONNECTED
    }

    /**
     * Volatile because the channel observer writes it and the heartbeat coroutine reads it.
     */
    @Volatile
    private var lastPongAt: Long = 0L
    private var heartbeatJob: kotlinx.coroutines.Job? = null
    
    /**
     * Set by startPlayTrack and cleared in PlayTrackJob's finally; getAlbumArt polls it every 250
     * ms.
     */
    @Volatile
    internal var isStreaming = false

    /**
     * Does nothing while a heartbeat is already active, since both onStateChange and wireChannel
     * can call it on OPEN. lastPongAt is reset so the 60 s window starts now; with no pongs the
     * check trips on the first tick past 60 s, around the twelfth or thirteenth.
     */
    private fun startHeartbeat() {
        if (heartbeatJob?.isActive == true) return
        lastPongAt = SystemClock.elapsedRealtime()
        heartbeatJob = scope.launch {
            while (true) {
                delay(HEARTBEAT_INTERVAL_MS)
                // While not CONNECTED a tick neither pings nor checks the pong time.
                if (_state.value == PeerConnectionState.CONNECTED) {
                    sendToChannel("""{"type":"ping"}""")
                    val elapsed = SystemClock.elapsedRealtime() - lastPongAt
                    if (elapsed > HEARTBEAT_TIMEOUT_MS) {
                        // close() publishes DISCONNECTED and cancels this very job, but
                        // cancellation only takes effect at the next suspension point, so FAILED
                        // is still written and the loop exits through break.
                        close()
                        _state.value = PeerConnectionState.FAILED
                        break
                    }
                }
            }
        }
    }

    internal fun wireChannel(dc: DataChannel) {
        channel = dc
        dc.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(l: Long) {}
            override fun onStateChange() {
                // Events from a channel that has since been replaced or cleared are ignored.
                if (channel !== dc) return
                when (dc.state()) {
                    DataChannel.State.OPEN -> {
                        _state.value = PeerConnectionState.CONNECTED
                        startHeartbeat()
                    }
                    DataChannel.State.CLOSED, DataChannel.State.CLOSING -> {
                        _state.value = PeerConnectionState.FAILED
                    }
                    else -> {}
                }
            }
            override fun onMessage(buffer: DataChannel.Buffer) {
                val data = ByteArray(buffer.data.remaining())
                buffer.data.get(data)
                if (!buffer.binary) {
                    val txt = String(data, Charsets.UTF_8)
                    // Text that is not a JSON object, or that has no type, yields null and is
                    // queued like any other reply.
                    val type = try {
                        JSON.parseToJsonElement(txt).jsonObject["type"]?.jsonPrimitive?.content
                    } catch (_: Exception) { null }
                    // Ping and pong are handled here, so they never reach the inbox or a waiting
                    // request.
                    if (type == "ping") {
                        sendToChannel("""{"type":"pong"}""")
                    } else if (type == "pong") {
                        lastPongAt = SystemClock.elapsedRealtime()
                    } else {
                        inbox.trySend(txt)
                    }
                } else {
                    inbox.trySend(data)
                }
            }
        })
        // The channel may already be open by the time the observer is registered
        if (dc.state() == DataChannel.State.OPEN) {
            _state.value = PeerConnectionState.CONNECTED
            startHeartbeat()
        }
    }

    /**
     * Frames are sent as text (binary = false); with no channel the text is dropped.
     */
    internal fun sendToChannel(text: String) {
        channel?.let {
            val bytes = text.toByteArray(Charsets.UTF_8)
            it.send(DataChannel.Buffer(java.nio.ByteBuffer.wrap(bytes), false))
        }
    }

    /**
     * Removes stale frames, such as a late reply to a timed-out request, so the next wait cannot
     * match them.
     */
    internal suspend fun drainInbox() {
        while (inbox.tryReceive().isSuccess) { /* discard frames left in the inbox */ }
    }

    /**
     * Holds conversationLock for the send and the whole wait, so no two conversations interleave
     * on the channel. The timeout, 15 s by default, throws TimeoutCancellationException out of the
     * typed request that called it.
     */
    private suspend fun request(req: String, expectType: String, timeoutMs: Long = 15_000): JsonObject {
        conversationLock.withLock {
            drainInbox()
            sendToChannel(req)
            return withTimeout(timeoutMs, AwaitReply(this, expectType))
        }
    }

    // --- typed requests -------------------------------------------------------

    suspend fun query(
        filterText: String = "",
        searchCategory: String = "All",
        categoryFilter: Pair<String, String>? = null,
    ): List<RemoteTrack> {
        // Example: categoryFilter ("genre", "Jazz") appends ,"category_filter":["genre","Jazz"]
        // before the closing brace; filterText and the pair are escaped through JsonPrimitive.
        val cf = if (categoryFilter == null) ""
            else ""","category_filter":[${JsonPrimitive(categoryFilter.first)},${JsonPrimitive(categoryFilter.second)}]"""
        val req = """{"type":"query","filter_text":${JsonPrimitive(filterText)},""" +
            """"search_category":"$searchCategory"$cf}"""
        // Tracks are gathered into the list while the lock is held
        val out = mutableListOf<RemoteTrack>()
        // Same lock discipline as request, but with a 120 s budget while CollectQueryChunks
        // gathers results into out; a timeout throws and the partial list is not returned.
        conversationLock.withLock {
            drainInbox()
            sendToChannel(req)
            withTimeout(120_000, CollectQueryChunks(this, out))
        }
        return out
    }

    /**
     * Each data element must be a two-item array [value, count]. For example, ["Jazz","12"] or
     * ["Jazz",12] becomes "Jazz" to 12, while a non-integer count throws NumberFormatException.
     */
    suspend fun distinctValues(field: String): List<Pair<String, Int>> {
        val obj = request("""{"type":"distinct_values","field":"$field"}""", "distinct_values_result")
        return obj["data"]?.jsonArray?.mapNotNull { element ->
            val pair = element.jsonArray
            pair[0].jsonPrimitive.content to pair[1].jsonPrimitive.content.toInt()
        } ?: emptyList()
    }

    /**
     * A missing data key gives an empty list; any element that is not a number throws.
     */
    suspend fun favouriteIds(): List<Long> {
        val obj = request("""{"type":"favourite_ids"}""", "favourite_ids_result")
        return obj["data"]?.jsonArray
            ?.map { it.jsonPrimitive.long } ?: emptyList()
    }

    suspend fun playlists(): List<RemotePlaylist> {
        val obj = request("""{"type":"playlists"}""", "playlists_result")
        return obj["data"]?.jsonArray?.map { it.jsonObject.toRemotePlaylist() }
            ?: emptyList()
    }

    suspend fun playlistTracks(playlistId: Long): List<Long> {
        val obj = request(
            """{"type":"playlist_tracks","playlist_id":$playlistId}""",
            "playlist_tracks_result",
        )
        return obj["data"]?.jsonArray
            ?.map { it.jsonPrimitive.long } ?: emptyList()
    }

    /**
     * Returns the peer's favourite state after the toggle; a missing is_favourite reads as false.
     */
    suspend fun toggleFavourite(trackId: Long): Boolean {
        val obj = request(
            """{"type":"toggle_favourite","track_id":$trackId}""",
            "toggle_favourite_result",
        )
        return obj["is_favourite"]?.jsonPrimitive?.boolean ?: false
    }

    /**
     * Only the latest art job is tracked; startPlayTrack cancels it so an art request cannot hold
     * the lock ahead of playback.
     */
    private var currentArtJob: kotlinx.coroutines.Job? = null
    private var currentTransferJob: kotlinx.coroutines.Job? = null

    /**
     * The fetch runs in a child of scope so startPlayTrack can cancel it through currentArtJob
     * while the caller waits on deferred. The finally cancels the job when the caller is
     * cancelled. The result is null when data is absent or not a string; otherwise it is
     * Base64-decoded, with the mime type defaulting to image/jpeg.
     */
    suspend fun getAlbumArt(trackId: Long): Pair<ByteArray, String>? {
        val deferred = CompletableDeferred<Pair<ByteArray, String>?>()
        val requestStart = SystemClock.elapsedRealtime()
        val job = scope.launch {
            try {
                // Hold off while a track is streaming, then fetch the art.
                while (isStreaming) delay(250)
                Log.d("PeerSession", "getAlbumArt($trackId): requesting after ${SystemClock.elapsedRealtime() - requestStart}ms poll-wait")
                val obj = request(
                    """{"type":"get_album_art","track_id":$trackId}""",
                    "album_art_result",
                    timeoutMs = 20_000,
                )
                Log.d("PeerSession", "getAlbumArt($trackId): response after ${SystemClock.elapsedRealtime() - requestStart}ms")
                val encodedData = (obj["data"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                val result = encodedData?.let { b64 ->
                    val mime = (obj["mime_type"] as? JsonPrimitive)?.content ?: "image/jpeg"
                    android.util.Base64.decode(b64, android.util.Base64.DEFAULT) to mime
                }
                deferred.complete(result)
            } catch (e: Exception) {
                Log.d("PeerSession", "getAlbumArt($trackId): failed/cancelled after ${SystemClock.elapsedRealtime() - requestStart}ms: $e")
                deferred.completeExceptionally(e)
            }
        }
        currentArtJob = job
        return try {
            deferred.await()
        } finally {
            job.cancel()
        }
    }

    /**
     * Returns the Long completed into acceptDeferred, which PlayTrackJob receives as
     * fileSizeDeferred. Any failure, including the 15 s start timeout, cancels the job and is
     * rethrown as an IOException.
     */
    @Throws(IOException::class)
    suspend fun startPlayTrack(
        trackId: Long,
        onChunk: (data: ByteArray) -> Unit,
        onEnd: () -> Unit,
        onError: (String) -> Unit,
    ): Long {
        // Cancels a pending art fetch and waits for it, so it gives up the conversation lock
        // first.
        currentArtJob?.cancelAndJoin()
        currentArtJob = null
        val acceptDeferred = CompletableDeferred<Long>()
        val startT = SystemClock.elapsedRealtime()
        // Starts at 0 and is shared with PlayTrackJob, which names it skippedWhileWaiting and logs
        // it on timeout.
        val chunkCount = AtomicReference<Int?>(0)
        // Set before launching so that any getAlbumArt started meanwhile waits.
        isStreaming = true
        val job = scope.launch(
            block = PlayTrackJob(
                this, trackId, startT, chunkCount, acceptDeferred, onError, onChunk, onEnd,
            ),
        )
        currentTransferJob = job
        return try {
            acceptDeferred.await()
        } catch (e: Exception) {
            job.cancel()
            throw java.io.IOException("Failed to start transfer: ${e.message}", e)
        }
    }

    /**
     * Joins the job, so when a transfer existed, PlayTrackJob's finally has cleared isStreaming
     * and the lock is free on return.
     */
    suspend fun cancelCurrentTransfer() {
        currentTransferJob?.cancelAndJoin()
        currentTransferJob = null
    }
}
