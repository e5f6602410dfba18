/*
 * Keeps one PeerSession per paired device, keyed by peer UUID, and rebuilds sessions when the
 * signaling client reconnects, the default network changes, the app comes to the foreground or a
 * periodic check finds a failed session. start() must run first: it creates the SignalingClient,
 * wires its pairing and signal callbacks, waits for the first connection, then opens a session for
 * every stored device. Until then signalingClient is null, so startPairing reports an error and
 * createAndConnectSession does nothing. The sessions map is the shared state; refreshStatesMap
 * copies each session's current state into sessionStates, and pairingState carries the pairing
 * flow from request to result.
 */
package com.quatavex.sgmusiclibrary.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.quatavex.sgmusiclibrary.data.db.LibraryDatabase
import com.quatavex.sgmusiclibrary.data.db.entity.PairedDeviceEntity
import com.quatavex.sgmusiclibrary.data.settings.SettingsRepository
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive
import org.webrtc.PeerConnectionFactory

/**
 * Central manager for remote device connections.
 *
 * Manages:
 * - SignalingClient lifecycle + reconnect on network change
 * - Paired device persistence (Room)
 * - Per-device PeerSession lifecycle (WebRTC)
 * - Pairing flow state for the UI
 * - Periodic retry loop for failed sessions
 * - Connection state exposed as StateFlows for UI
 */
class RemoteDeviceManager(
    private val context: Context,
    private val peerConnectionFactory: PeerConnectionFactory,
    internal val db: LibraryDatabase,
    private val settings: SettingsRepository,
    private val scope: CoroutineScope,
) {
    // ── Network state ─────────────────────────────────────────────────────────
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Null until the first onAvailable, so the first network seen is only recorded and does not
     * count as a change.
     */
    private var lastNetwork: Network? = null

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Example: a first callback with network A only stores A; a later callback with B
            // differs from A, so ReconnectAllSessions is launched; a repeat of A launches nothing.
            val changed = lastNetwork != null && lastNetwork != network
            lastNetwork = network
            if (changed) {
                scope.launch(block = ReconnectAllSessions(this@RemoteDeviceManager))
            }
        }
    }

    // ── App lifecycle state ───────────────────────────────────────────────────
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        // Runs on each process-level onStart and launches ReconnectStaleSessions with this
        // manager.
        override fun onStart(owner: LifecycleOwner) {
            // App came to foreground — check for stale connections
            scope.launch(block = ReconnectStaleSessions(this@RemoteDeviceManager))
        }
    }

    // ── State ─────────────────────────────────────────────────────────────────
    val pairedDevices: Flow<List<PairedDeviceEntity>> = db.pairedDeviceDao().observeAll()

    /**
     * Keyed by peer device UUID, with at most one session per peer, because
     * createAndConnectSession removes and closes any earlier entry before storing a new one.
     */
    private val sessions = ConcurrentHashMap<String, PeerSession>()

    /**
     * Replaced wholesale by refreshStatesMap rather than updated one key at a time.
     */
    private val _sessionStates = MutableStateFlow<Map<String, PeerConnectionState>>(emptyMap())
    val sessionStates: StateFlow<Map<String, PeerConnectionState>> = _sessionStates.asStateFlow()

    private val _pairingState = MutableStateFlow<PairingUiState>(PairingUiState.Idle)
    val pairingState: StateFlow<PairingUiState> = _pairingState.asStateFlow()

    /**
     * Assigned inside start()'s coroutine once the device UUID is loaded; every path that needs
     * the relay checks it for null first.
     */
    private var signalingClient: SignalingClient? = null

    // ── Start ─────────────────────────────────────────────────────────────────
    fun start() {
        // Register network change callback
        connectivityManager.registerDefaultNetworkCallback(networkCallback)

        // Register app foreground/background observer
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)

        scope.launch {
            val deviceId = settings.getOrCreateDeviceUuid()

            val client = SignalingClient(scope, deviceId).also { signalingClient = it }

            client.onPairApproved = { peerUuid, peerName, token ->
                scope.launch(block = HandlePairApproved(this@RemoteDeviceManager, peerUuid, peerName, token))
            }
            client.onPairDeclined = {
                _pairingState.value = PairingUiState.Error("Pairing declined by the desktop.")
            }
            client.onPairError = { message ->
                _pairingState.value = PairingUiState.Error(message)
            }
            // Only signals whose kind is answer are handled; other kinds, answers missing sdp or
            // type, and answers from peers with no session are dropped.
            client.onSignal = { fromUuid, data ->
                val kind = data["kind"]?.jsonPrimitive?.content
                if (kind == "answer") {
                    val sdp = data["sdp"]?.jsonPrimitive?.content
                    val type = data["type"]?.jsonPrimitive?.content
                    if (sdp != null && type != null) {
                        sessions[fromUuid]?.onAnswerReceived(sdp, type)
                    }
                }
            }

            client.start()
            // Suspends until connected first emits true, so stored devices are dialled only once
            // the relay is reachable; if it never connects, neither the reconnect pass nor the
            // retry loop starts.
            client.connected.first { it }

            // Reconnect to previously paired devices
            val devices = db.pairedDeviceDao().getAll()
            devices.forEach { device ->
                createAndConnectSession(device.peerDeviceUuid, device.sharedToken)
            }

            // Start retry loop for devices that failed to connect
            startRetryLoop()
        }
    }

    // ── Retry loop ────────────────────────────────────────────────────────────
    /**
     * Every 30 seconds, while the signaling client is connected, check for paired
     * devices that are in the FAILED state and re-initiate the WebRTC handshake.
     */
    private fun startRetryLoop() {
        scope.launch {
            while (true) {
                delay(30_000)
                // continue loops back to the delay, so a missing or disconnected client just skips
                // this 30 second round.
                val client = signalingClient ?: continue
                if (!client.connected.value) continue

                val devices = db.pairedDeviceDao().getAll()
                devices.forEach { device ->
                    val session = sessions[device.peerDeviceUuid]
                    // Only FAILED sessions are rebuilt; a device with no session gives null and is
                    // skipped here, unlike in reconnectStale.
                    if (session?.state?.value == PeerConnectionState.FAILED) {
                        createAndConnectSession(device.peerDeviceUuid, device.sharedToken)
                    }
                }
            }
        }
    }

    // ── Pairing ───────────────────────────────────────────────────────────────
    fun startPairing(code: String) {
        val client = signalingClient
        // Checked synchronously so the UI gets an immediate error instead of a request that cannot
        // be sent.
        if (client == null || !client.connected.value) {
            _pairingState.value = PairingUiState.Error("Not connected to relay yet. Try again in a moment.")
            return
        }
        // Waiting is set before the request goes out; the outcome arrives later through
        // onPairApproved, onPairDeclined or onPairError.
        _pairingState.value = PairingUiState.Waiting
        scope.launch {
            val deviceName = settings.getDeviceName().first()
            client.sendPairRequest(code, deviceName)
        }
    }

    fun dismissPairingResult() {
        _pairingState.value = PairingUiState.Idle
    }

    // ── Reconnect logic ───────────────────────────────────────────────────────

    /** Called on network change — reconnect WebSocket + all WebRTC DCs. */
    internal suspend fun reconnectAll() {
        signalingClient?.let { client ->
            client.forceReconnect()
            // Waits for the connection to drop and then return, so new handshakes use the fresh
            // socket; first { !it } returns at once if the flow is already false.
            client.connected.first { !it }
            client.connected.first { it }
        }
        val devices = db.pairedDeviceDao().getAll()
        devices.forEach { device ->
            createAndConnectSession(device.peerDeviceUuid, device.sharedToken)
        }
    }

    /**
     * Called on foreground. Only re-connect sessions that aren't healthy.
     */
    internal suspend fun reconnectStale() {
        val devices = db.pairedDeviceDao().getAll()
        devices.forEach { device ->
            val session = sessions[device.peerDeviceUuid]
            val state = session?.state?.value
            // Any state other than CONNECTED, including a missing session, triggers a rebuild, so
            // only healthy connections are left alone.
            if (state != PeerConnectionState.CONNECTED) {
                createAndConnectSession(device.peerDeviceUuid, device.sharedToken)
            }
        }
    }

    // ── Connect / disconnect individual devices ───────────────────────────────
    fun connectDevice(peerUuid: String) {
        scope.launch {
            // An unknown UUID is silently ignored.
            val device = db.pairedDeviceDao().getByUuid(peerUuid) ?: return@launch
            createAndConnectSession(peerUuid, device.sharedToken)
        }
    }

    fun disconnectDevice(peerUuid: String) {
        // Removing before closing means refreshStatesMap no longer sees the session, so its entry
        // drops out of sessionStates.
        sessions.remove(peerUuid)?.close()
        refreshStatesMap()
    }

    fun unpairDevice(peerUuid: String) {
        // The session closes at once while the database delete runs later in a coroutine; until
        // that finishes the device still appears in pairedDevices.
        disconnectDevice(peerUuid)
        scope.launch {
            db.pairedDeviceDao().delete(peerUuid)
        }
    }

    fun getSession(peerUuid: String): PeerSession? = sessions[peerUuid]

    // ── Private ───────────────────────────────────────────────────────────────
    internal suspend fun handlePairApproved(peerUuid: String, peerName: String, token: String) {
        val device = PairedDeviceEntity(
            peerDeviceUuid = peerUuid,
            peerName = peerName,
            sharedToken = token,
            pairedAt = System.currentTimeMillis(),
        )
        // Upsert means pairing the same peer again replaces its stored name, token and time.
        db.pairedDeviceDao().upsert(device)
        _pairingState.value = PairingUiState.Success(peerName)
        // The pairing token becomes the session token, the same value later reconnects read back
        // from the database.
        createAndConnectSession(peerUuid, token)
    }

    private fun createAndConnectSession(peerUuid: String, token: String) {
        // Returns before start() has created the client, so early calls leave no session.
        val client = signalingClient ?: return

        // Close existing session if any
        sessions.remove(peerUuid)?.close()

        val session = PeerSession(
            factory = peerConnectionFactory,
            peerUuid = peerUuid,
            token = token,
            signalingClient = client,
            scope = scope,
        )
        // Stored before the connect coroutine is launched, so an answer arriving through onSignal
        // can find the session.
        sessions[peerUuid] = session

        // ConnectSession and WatchSessionState are launched as separate coroutines on the shared
        // scope, each given this session.
        scope.launch(block = ConnectSession(session, this))

        // Collect state changes for the global state map
        scope.launch(block = WatchSessionState(session, this, peerUuid))
    }

    internal fun refreshStatesMap() {
        // Builds a fresh map from each peer UUID to its session's current state, for example {A:
        // CONNECTED, B: FAILED}; it reflects only the moment it is called.
        _sessionStates.value = sessions.mapValues { it.value.state.value }
    }
}
