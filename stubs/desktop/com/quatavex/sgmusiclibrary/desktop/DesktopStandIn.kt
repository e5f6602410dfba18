// Stand-in for the SG Music Library desktop side, started on this machine:
//   DesktopStandIn PORT PAIRING_CODE MUSIC_FOLDER
// runs the signaling relay on ws://127.0.0.1:PORT/ws and a desktop that pairs with PAIRING_CODE and serves
// MUSIC_FOLDER, until stopped.
package com.quatavex.sgmusiclibrary.desktop

import java.io.File

class DesktopStandIn(port: Int, pairingCode: String, folder: File) {
    val relay = SignalingRelay(port)
    val desktop = DesktopPeer("ws://127.0.0.1:$port/ws", pairingCode, DesktopLibrary(folder))

    fun start(): DesktopStandIn {
        relay.start()
        Thread.sleep(200)
        desktop.start()
        return this
    }

    fun stop() {
        desktop.stop()
        relay.stop(1000)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = DesktopStandIn(args[0].toInt(), args[1], File(args[2])).start()
            println("Relay on ws://127.0.0.1:${args[0]}/ws; desktop \"${standIn.desktop.name}\" waits for code ${args[1]} with ${standIn.desktop.library.tracks.size} tracks.")
            Thread.currentThread().join()
        }
    }
}
