// Stand-in for the app's own captcha backend (the api1 and api2 that the Dart side passes to
// showCaptchaDialog), which can't be had here. A JDK HttpServer on 127.0.0.1: GET on /register hands
// out a fresh challenge for the captcha id it was started with, POST on /validate accepts each
// challenge that it issued once. It prints the User-Agent and Referer of each request, and its answer.
package exchange.waves.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

class CaptchaBackend(private val captchaId: String, private val log: (String) -> Unit = ::println) {
    private val pendingChallenges = ConcurrentHashMap.newKeySet<String>()
    private val random = SecureRandom()
    private lateinit var server: HttpServer

    /** Starts on the given port (0: any free one) and returns the port. */
    fun start(port: Int): Int {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext(REGISTER_PATH) { exchange -> exchange.reply(register()) }
        server.createContext(VALIDATE_PATH) { exchange -> exchange.reply(validate(exchange.form())) }
        server.start()
        return server.address.port
    }

    fun stop() = server.stop(0)

    private fun register(): String {
        val challenge = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        pendingChallenges += challenge
        return """{"challenge":"$challenge","gt":"$captchaId","new_captcha":true,"success":1}"""
    }

    private fun validate(form: Map<String, String>): String {
        val passed = !form["geetest_seccode"].isNullOrEmpty() && !form["geetest_validate"].isNullOrEmpty() &&
            pendingChallenges.remove(form["geetest_challenge"])
        return """{"result":"${if (passed) "success" else "fail"}","version":"$VERSION"}"""
    }

    private fun HttpExchange.form(): Map<String, String> =
        requestBody.reader().readText().split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun HttpExchange.reply(json: String) {
        log("$requestMethod ${requestURI.path} User-Agent: ${requestHeaders.getFirst("User-Agent")} Referer: ${requestHeaders.getFirst("Referer")} -> $json")
        val body = json.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(200, body.size.toLong())
        responseBody.use { it.write(body) }
    }

    companion object {
        const val REGISTER_PATH = "/register"
        const val VALIDATE_PATH = "/validate"
        const val VERSION = "1.0"
    }
}

/** Arguments: the port, then the captcha id handed out as gt. */
fun main(args: Array<String>) {
    val port = CaptchaBackend(args.getOrElse(1) { "0123456789abcdef0123456789abcdef" }).start(args[0].toInt())
    println("captcha backend on http://127.0.0.1:$port${CaptchaBackend.REGISTER_PATH} and ${CaptchaBackend.VALIDATE_PATH}")
}
