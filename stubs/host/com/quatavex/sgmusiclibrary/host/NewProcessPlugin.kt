// Part of the host stand-in: before each run's application is created, Robolectric calls this, and
// AppHost drops what the previous run left in the app's process-wide state, as a new process would start.
package com.quatavex.sgmusiclibrary.host

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class NewProcessPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        AppHost.newProcess()
    }
}
