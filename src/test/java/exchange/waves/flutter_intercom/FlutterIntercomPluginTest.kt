/*
 * Drives the Intercom plugin through its channel as the Dart side would, then checks what the
 * Intercom SDK did: the user id it stores in shared preferences, the messenger activity it starts,
 * and which activities it finishes. Every test first initialises Intercom, then sends `method
 * json` lines and compares the text form of each reply. The last two tests pass time on the main
 * looper to follow the hide that leaving the foreground schedules.
 */
package exchange.waves.flutter_intercom

import android.os.Looper
import exchange.waves.invest.DartSide
import io.intercom.android.sdk.Injector
import io.intercom.android.sdk.activities.IntercomMessengerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FlutterIntercomPluginTest {
    /**
     * JUnit makes one instance per test, so each test gets a new app, and start clears the SDK
     * singletons first.
     */
    private val app = DartSide.start()
    private val context = RuntimeEnvironment.getApplication()

    private fun call(line: String) = DartSide.call(app, "flutter_intercom $line").toString()
    private fun registeredUserId() = context.getSharedPreferences("INTERCOM_SDK_USER_PREFS", 0)
        .getString("intercomsdk-session-INTERCOM_SDK_USER_ID", null)
    /**
     * Robolectric takes the next started intent off its queue, so each call sees only activities
     * started since the one before.
     */
    private fun startedActivity() = shadowOf(context).nextStartedActivity?.component?.className

    @Before
    fun initIntercom() {
        assertEquals("success null", call("""initIntercom {"apiKey": "android_sdk-${"0".repeat(40)}", "appId": "abcd1234"}"""))
    }

    @After
    fun stop() = DartSide.stop(app)

    @Test
    fun identifiedUserIsRegisteredAndShownUntilLogout() {
        assertEquals("success null", call("""setFirebaseToken {"token": "push-token"}"""))
        // The expected id joins associateAddressUserUid with the address's last four characters:
        // uid42 and 3PAbcdefWXYZ give uid42_WXYZ.
        assertEquals(
            "success uid42_WXYZ",
            call("""openIntercom {"address": "3PAbcdefWXYZ", "associateAddressUserUid": "uid42", "customAttrs": {"tier": "gold"}}""")
        )
        assertEquals("uid42_WXYZ", registeredUserId())
        assertEquals(IntercomMessengerActivity::class.java.name, startedActivity())

        assertEquals("success null", call("logoutIntercom"))
        assertNull(registeredUserId())
    }

    @Test
    fun unidentifiedUserIsShownTheMessenger() {
        assertEquals("success null", call("""openIntercomUnauthenticated {"customAttrs": {"lang": "en"}}"""))
        assertNull(registeredUserId())
        assertEquals(IntercomMessengerActivity::class.java.name, startedActivity())
    }

    @Test
    fun hideFinishesTheMessenger() {
        Injector.get().activityFinisher.register(app.get()) // stands for the open messenger
        assertEquals("success null", call("hideIntercom"))
        assertTrue(app.get().isFinishing)
    }

    @Test
    fun argumentErrorsCarryTheCodeAndFilledMessage() {
        // Three arguments against the two expected. The code 1 goes as its string, and the format
        // is filled with 2 and the names.
        assertEquals(
            "error 1 Wrong number of arguments: expected 2 (apiKey, appId)",
            call("""initIntercom {"apiKey": "k", "appId": "a", "extra": "x"}""")
        )
        assertEquals(
            "error 2 Required arguments expected: associateAddressUserUid",
            call("""openIntercom {"address": "3PAbcdefWXYZ"}""")
        )
    }

    @Test
    fun messengerIsHiddenAMinuteAfterTheAppLeavesTheForeground() {
        Injector.get().activityFinisher.register(app.get())
        app.pause().stop()
        idleFor(Duration.ofMillis(700 + 59_000)) // the process lifecycle follows 700 ms late
        assertFalse(app.get().isFinishing)
        idleFor(Duration.ofSeconds(1))
        assertTrue(app.get().isFinishing)
    }

    @Test
    fun comingBackCancelsThePendingHide() {
        Injector.get().activityFinisher.register(app.get())
        app.pause().stop()
        idleFor(Duration.ofSeconds(30))
        // The app comes back after 30 s. The further 61 s passes the point where the hide would
        // have run, about 60.7 s after the stop.
        app.start().resume()
        idleFor(Duration.ofSeconds(61))
        assertFalse(app.get().isFinishing)
    }

    private fun idleFor(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)
}
