package exchange.waves.invest

import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import io.intercom.android.sdk.Injector
import io.intercom.android.sdk.Intercom
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** What the Dart side does, for the example and the tests: start the app, then call its channels. */
object DartSide {

    class Reply(val kind: String, val value: Any? = null, val code: String? = null, val message: String? = null) {
        override fun toString() = when (kind) {
            "success" -> "success $value"
            "error" -> "error $code $message"
            else -> kind
        }
    }

    /**
     * Starts MainActivity as Android does, after the manifest's InitializationProvider. Each start
     * stands for a new process, so the libraries' process-wide singletons are cleared first.
     */
    fun start(): ActivityController<MainActivity> {
        // Nulling these static fields makes each library build a new singleton bound to this
        // test's application.
        listOf(AppInitializer::class.java to "sInstance", Intercom::class.java to "instance", Injector::class.java to "instance")
            .forEach { (holder, field) -> holder.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        // The authority must match the manifest's provider so the startup initializers run before
        // MainActivity.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "exchange.waves.invest.androidx-startup")
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Finishes the app as a user leaving it does, and lets the process lifecycle follow. */
    fun stop(app: ActivityController<MainActivity>) {
        app.close()
        // One second of looper time covers the 700 ms by which the process lifecycle follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Sends one method call through the engine's messenger and waits (bounded) for its reply. */
    fun call(app: ActivityController<MainActivity>, channel: String, method: String, arguments: Any? = null): Reply {
        var reply: Reply? = null
        app.get().flutterEngine.binaryMessenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply("error", code = errorCode, message = errorMessage)
            }
            override fun notImplemented() { reply = Reply("notImplemented") }
        })
        // At most 300 rounds of 50 ms sleep plus 100 ms of looper time: about 15 s real time and
        // 30 s looper time, for replies from background threads.
        repeat(300) {
            if (reply != null) return reply!!
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // Past the bound, the call is reported as "no reply" rather than failing the test here.
        return reply ?: Reply("no reply")
    }

    /** A line `channel method [json arguments]`, with the arguments as the Dart codec gives them. */
    fun call(app: ActivityController<MainActivity>, line: String): Reply {
        // A limit of 3 keeps spaces inside the JSON; a line without a third part sends null
        // arguments.
        val parts = line.trim().split(Regex("\\s+"), 3)
        return call(app, parts[0], parts[1], parts.getOrNull(2)?.let { fromJson(JSONTokener(it).nextValue()) })
    }

    /**
     * Turns org.json values into maps and lists as the codec gives them; JSONObject.NULL becomes
     * null.
     */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
