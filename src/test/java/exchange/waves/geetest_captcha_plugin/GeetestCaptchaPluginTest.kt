/*
 * Runs showCaptchaDialog through the plugin's channel against a local CaptchaBackend, which logs
 * each request into requests. The SDK's own servers can't be reached, so the tests that need a
 * solved captcha use ShadowCoroutineGeeTestListener, whose person answers once the captcha opens.
 * The other tests check the errors that reach the Dart side.
 */
package exchange.waves.geetest_captcha_plugin

import exchange.waves.backend.CaptchaBackend
import exchange.waves.invest.DartSide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GeetestCaptchaPluginTest {
    private val requests = mutableListOf<String>()
    private val backend = CaptchaBackend("0123456789abcdef0123456789abcdef") { requests += it }
    /**
     * Port 0 lets the backend take any free port, which start returns.
     */
    private val url = "http://127.0.0.1:${backend.start(0)}"
    private val app = DartSide.start()

    @After
    fun stop() {
        DartSide.stop(app)
        backend.stop()
    }

    private fun showCaptchaDialog(api1: String, api2: String? = null) = DartSide.call(
        app, "geetest_captcha_plugin", "showCaptchaDialog", mapOf(
            "api1" to api1, "api2" to api2, "corners" to 8, "lang" to "en",
            "timeout" to 10000, "webviewTimeout" to 10000, "debug" to false
        )
    )

    @Test
    fun captchaStartsAfterRegistrationAndReportsTheSdkFailure() {
        val reply = showCaptchaDialog("$url/register", "$url/validate")

        assertEquals("error", reply.kind)
        assertEquals("206", reply.code) // the SDK can't reach its own servers from here
        // Exactly one request is made: the register. No validate follows the SDK's failure.
        val request = requests.single()
        assertTrue(request, request.matches(Regex("GET /register User-Agent: Android \\S+ AppId/exchange.waves.invest AppVersion/1.0.0 build 1 Referer: https://\\S+ -> .*")))
        assertNotEquals(true, ShadowDialog.getLatestDialog()?.isShowing)
    }

    @Test
    fun failedRequestsAreErrors() {
        // The backend has no context for /missing, so its HttpServer answers 404, and that status
        // comes back as the error code.
        assertEquals("404", showCaptchaDialog("$url/missing").code)
        backend.stop()
        // With the backend stopped the connection is refused, and the exception's simple class
        // name becomes the code.
        assertEquals("ConnectException", showCaptchaDialog("$url/register").code)
    }

    private fun solveCaptcha() {
        // The last logged request is the register answer, so its challenge is the one the backend
        // will accept once.
        ShadowCoroutineGeeTestListener.person = { listener ->
            val challenge = Regex("\"challenge\":\"(\\w+)\"").find(requests.last())!!.groupValues[1]
            listener.onDialogResult("""{"geetest_challenge":"$challenge","geetest_seccode":"s|jordan","geetest_validate":"v"}""")
        }
    }

    @Test
    @Config(shadows = [ShadowCoroutineGeeTestListener::class], instrumentedPackages = ["exchange.waves.geetest_captcha_plugin.CoroutineGeeTestListener"])
    fun solvedCaptchaIsValidatedByApi2() {
        solveCaptcha()
        val result = showCaptchaDialog("$url/register", "$url/validate").value as Map<*, *>

        // The validate answer's result and version come back merged with the captcha fields.
        assertEquals(listOf("s|jordan", "v", "success", CaptchaBackend.VERSION),
            listOf("geetest_seccode", "geetest_validate", "result", "version").map { result[it] })
        // The backend's challenge is 16 random bytes written as hex, which makes 32 characters.
        assertEquals(32, (result["geetest_challenge"] as String).length)
    }

    @Test
    @Config(shadows = [ShadowCoroutineGeeTestListener::class], instrumentedPackages = ["exchange.waves.geetest_captcha_plugin.CoroutineGeeTestListener"])
    fun withoutApi2TheCaptchaFieldsAloneComeBackAlsoAfterAConfigurationChange() {
        // Recreating first makes the plugin work with the new activity that the engine reattached.
        app.recreate()
        solveCaptcha()
        val result = showCaptchaDialog("$url/register").value as Map<*, *>

        assertEquals(listOf("s|jordan", "v", null, null),
            listOf("geetest_seccode", "geetest_validate", "result", "version").map { result[it] })
    }

    @Test
    @Config(shadows = [ShadowCoroutineGeeTestListener::class], instrumentedPackages = ["exchange.waves.geetest_captcha_plugin.CoroutineGeeTestListener"])
    fun aConfigurationChangeDuringTheCaptchaEndsTheCallAsCancelled() {
        ShadowCoroutineGeeTestListener.person = { app.recreate() } // the captcha's dialog goes with the activity
        val reply = showCaptchaDialog("$url/register")

        assertEquals("error CancellationException", "${reply.kind} ${reply.code}")
    }
}
