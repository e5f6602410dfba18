// Stand-in for the SG Music Library desktop program: registers with the relay, approves a pair request
// whose code matches its own (and declines any other), answers the app's WebRTC offer, and serves the data
// channel requests of the app's PeerSession from a DesktopLibrary. Its WebRTC side is the served webrtc-java.
package com.quatavex.sgmusiclibrary.desktop

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelObserver
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioLayer
import java.nio.ByteBuffer
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class DesktopPeer(
    private val relayUrl: String,
    private val pairingCode: String,
    val library: DesktopLibrary,
    val name: String = "SG Desktop",
) {
    val uuid: String = UUID.randomUUID().toString()
    private val tokens = ConcurrentHashMap<String, String>()
    private val factory = PeerConnectionFactory(AudioDeviceModule(AudioLayer.kDummyAudio))
    private val connections = ConcurrentHashMap<String, RTCPeerConnection>()
    private var socket: WebSocket? = null

    fun start() {
        socket = OkHttpClient().newWebSocket(Request.Builder().url(relayUrl).build(), object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                ws.send("""{"type":"register","device_uuid":"$uuid"}""")
            }

            override fun onMessage(ws: WebSocket, text: String) = onRelayMessage(ws, Json.parseToJsonElement(text).jsonObject)
        })
    }

    fun stop() {
        connections.values.forEach { it.close() }
        connections.clear()
        socket?.close(1000, "Desktop stopping")
    }

    private fun onRelayMessage(ws: WebSocket, msg: JsonObject) {
        fun field(name: String) = msg[name]?.jsonPrimitive?.content
        val from = field("from_uuid") ?: return
        when (field("type")) {
            "pair_request" -> {
                val approved = field("pairing_code") == pairingCode
                val token = UUID.randomUUID().toString()
                if (approved) tokens[from] = token
                ws.send(
                    buildJsonObject {
                        put("type", "pair_response"); put("target_uuid", from); put("approved", approved)
                        put("peer_name", name); put("shared_token", token)
                    }.toString(),
                )
            }
            "signal" -> {
                val payload = msg["payload"]?.jsonObject ?: return
                if (tokens[from] == null || tokens[from] != field("token")) return
                if (payload["kind"]?.jsonPrimitive?.content == "offer") {
                    answer(ws, from, payload["sdp"]?.jsonPrimitive?.content ?: return)
                }
            }
        }
    }

    /** Answers an offer with all candidates gathered, as the app's offer has them. */
    private fun answer(ws: WebSocket, from: String, sdp: String) {
        connections.remove(from)?.close()
        lateinit var pc: RTCPeerConnection
        pc = factory.createPeerConnection(RTCConfiguration(), object : PeerConnectionObserver {
            override fun onIceCandidate(candidate: RTCIceCandidate) {}

            override fun onIceGatheringChange(state: RTCIceGatheringState) {
                if (state != RTCIceGatheringState.COMPLETE) return
                val local = pc.localDescription
                val payload = """{"kind":"answer","sdp":${JsonPrimitive(local.sdp)},"type":"answer"}"""
                ws.send("""{"type":"signal","target_uuid":"$from","token":"${tokens[from]}","payload":$payload}""")
            }

            override fun onDataChannel(channel: RTCDataChannel) = serve(channel)
        })
        connections[from] = pc
        pc.setRemoteDescription(RTCSessionDescription(RTCSdpType.OFFER, sdp), object : SetSessionDescriptionObserver {
            override fun onSuccess() {
                pc.createAnswer(RTCAnswerOptions(), object : CreateSessionDescriptionObserver {
                    override fun onSuccess(description: RTCSessionDescription) = pc.setLocalDescription(description, ignore)
                    override fun onFailure(error: String) {}
                })
            }

            override fun onFailure(error: String) {}
        })
    }

    private val ignore = object : SetSessionDescriptionObserver {
        override fun onSuccess() {}
        override fun onFailure(error: String) {}
    }

    /** Each app's channel is served in order on a thread of its own. */
    private fun serve(channel: RTCDataChannel) {
        val worker = Executors.newSingleThreadExecutor()
        channel.registerObserver(object : RTCDataChannelObserver {
            override fun onBufferedAmountChange(previousAmount: Long) {}
            override fun onStateChange() {
                if (channel.state == dev.onvoid.webrtc.RTCDataChannelState.CLOSED) worker.shutdownNow()
            }

            override fun onMessage(buffer: RTCDataChannelBuffer) {
                if (buffer.binary) return
                val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
                val request = Json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject
                worker.execute { runCatching { handle(channel, request) } }
            }
        })
    }

    private fun send(channel: RTCDataChannel, text: String) =
        channel.send(RTCDataChannelBuffer(ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8)), false))

    private fun json(track: DesktopLibrary.Track) = buildJsonObject {
        put("id", track.id); put("title", track.title); put("duration", track.durationMs)
        track.artist?.let { put("artist", it) }; track.album?.let { put("album", it) }; track.trackNumber?.let { put("track_number", it) }
        track.genre?.let { put("genre", it) }; track.year?.let { put("year", it) }
    }

    private fun field(track: DesktopLibrary.Track, name: String) = when (name) {
        "artist" -> track.artist
        "album" -> track.album
        "genre" -> track.genre
        "year" -> track.year
        else -> track.title
    }

    private fun handle(channel: RTCDataChannel, request: JsonObject) {
        fun arg(name: String) = request[name]?.jsonPrimitive
        when (request["type"]?.jsonPrimitive?.content) {
            "ping" -> send(channel, """{"type":"pong"}""")
            "query" -> {
                val text = arg("filter_text")?.content.orEmpty()
                val category = request["category_filter"]?.jsonArray?.map { it.jsonPrimitive.content }
                val found = library.tracks.filter { t ->
                    (text.isBlank() || listOfNotNull(t.title, t.artist, t.album).any { it.contains(text, ignoreCase = true) }) &&
                        (category == null || field(t, category[0]) == category[1])
                }
                found.chunked(50).forEach { chunk -> send(channel, """{"type":"query_chunk","data":${JsonArray(chunk.map(::json))}}""") }
                send(channel, """{"type":"query_end"}""")
            }
            "favourite_ids" -> send(channel, """{"type":"favourite_ids_result","data":${library.favourites.sorted()}}""")
            "toggle_favourite" -> {
                val id = arg("track_id")!!.long
                val now = if (library.favourites.remove(id)) false else library.favourites.add(id)
                send(channel, """{"type":"toggle_favourite_result","track_id":$id,"is_favourite":$now}""")
            }
            "get_album_art" -> {
                val art = library.track(arg("track_id")!!.long)?.let(library::art)
                send(channel, buildJsonObject {
                    put("type", "album_art_result")
                    put("data", art?.let { Base64.getEncoder().encodeToString(it.first) })
                    put("mime_type", art?.second)
                }.toString())
            }
            "distinct_values" -> {
                val name = arg("field")!!.content
                val counts = library.tracks.mapNotNull { field(it, name) }.groupingBy { it }.eachCount().toSortedMap()
                send(channel, """{"type":"distinct_values_result","data":${JsonArray(counts.map { (v, n) -> JsonArray(listOf(JsonPrimitive(v), JsonPrimitive(n))) })}}""")
            }
            "playlists" -> send(channel, """{"type":"playlists_result","data":${JsonArray(library.playlists.mapIndexed { i, (name, _) ->
                buildJsonObject { put("id", i + 1L); put("name", name) }
            })}}""")
            "playlist_tracks" -> {
                val ids = library.playlists.getOrNull(arg("playlist_id")!!.long.toInt() - 1)?.second.orEmpty()
                send(channel, """{"type":"playlist_tracks_result","data":$ids}""")
            }
            "play_track" -> {
                val track = library.track(arg("track_id")!!.long)
                if (track == null) {
                    send(channel, """{"type":"error","message":"No such track."}""")
                    return
                }
                val bytes = track.file.readBytes()
                send(channel, """{"type":"file_start","track_id":${track.id},"size":${bytes.size}}""")
                var offset = arg("offset")?.long?.toInt() ?: 0
                while (offset < bytes.size) {
                    while (channel.bufferedAmount > 1 shl 20) Thread.sleep(5)
                    val end = minOf(offset + CHUNK, bytes.size)
                    channel.send(RTCDataChannelBuffer(ByteBuffer.wrap(bytes.copyOfRange(offset, end)), true))
                    offset = end
                }
                send(channel, """{"type":"file_end","track_id":${track.id}}""")
            }
        }
    }

    companion object {
        private const val CHUNK = 16 * 1024
    }
}
