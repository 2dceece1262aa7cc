/*
 * Checks GeeTestConfig.fromArgs. The channel map's keys fill the fields in order, api2 may be
 * absent, and a missing required key throws NullPointerException.
 */
package exchange.waves.geetest_captcha_plugin

import org.junit.Assert.assertEquals
import org.junit.Test

class GeeTestConfigTest {
    private val args = mapOf(
        "api1" to "http://backend/register", "corners" to 8, "lang" to "en",
        "timeout" to 1000, "webviewTimeout" to 2000, "debug" to true
    )

    @Test
    fun readsTheWebviewTimeoutKeyAndApi2IsOptional() {
        // Without api2 the second field is null, and webviewTimeout gives 2000.
        assertEquals(GeeTestConfig("http://backend/register", null, 8, "en", 1000, 2000, true), GeeTestConfig.fromArgs(args))
        assertEquals("http://backend/validate", GeeTestConfig.fromArgs(args + ("api2" to "http://backend/validate")).api2)
    }

    @Test(expected = NullPointerException::class)
    fun aMissingRequiredKeyThrows() {
        GeeTestConfig.fromArgs(args - "lang")
    }
}
