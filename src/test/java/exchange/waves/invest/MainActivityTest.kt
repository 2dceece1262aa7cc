/*
 * Checks that MainActivity's engine has a handler on each plugin's channel, and that each answers
 * an unknown method with notImplemented.
 */
package exchange.waves.invest

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = DartSide.start()

    @After
    fun stop() = DartSide.stop(app)

    @Test
    fun eachPluginIsRegisteredAndReachable() {
        for (channel in listOf("flutter_intercom", "geetest_captcha_plugin", "installed_app")) {
            // The channel name is the failure message, so a failure names the plugin.
            assertEquals(channel, "notImplemented", DartSide.call(app, channel, "unknownMethod").toString())
        }
    }
}
