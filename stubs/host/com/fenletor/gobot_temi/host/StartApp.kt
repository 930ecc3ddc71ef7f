// The start (see README): runs the app under Robolectric, its host, for -Dgobot.seconds seconds.
// Kept out of the normal test run; stubs/start.sh runs it.
package com.fenletor.gobot_temi.host

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val host = AndroidHost(System.out).prepare()
        host.launch()
        host.run((System.getProperty("gobot.seconds") ?: "60").toLong() * 1000)
        host.close()
    }
}
