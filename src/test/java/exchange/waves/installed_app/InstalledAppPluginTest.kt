/*
 * Calls checkApp on the installed_app channel. The test app's own package counts as installed and
 * an unknown one does not. Arguments that are not a map holding packageName end as errors.
 */
package exchange.waves.installed_app

import exchange.waves.invest.DartSide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InstalledAppPluginTest {
    private val app = DartSide.start()

    @After
    fun stop() = DartSide.stop(app)

    private fun checkApp(arguments: Any?) = DartSide.call(app, "installed_app", "checkApp", arguments)

    @Test
    fun checkAppTellsWhetherThePackageIsInstalled() {
        assertEquals("success true", checkApp(mapOf("packageName" to "exchange.waves.invest")).toString())
        assertEquals("success false", checkApp(mapOf("packageName" to "com.example.absent")).toString())
    }

    @Test
    fun argumentsOfAnotherShapeAreAnError() {
        // The exception's simple class name is the error code. A plain string is no map, and a map
        // without packageName gives null.
        assertEquals("ClassCastException", checkApp("exchange.waves.invest").code)
        assertEquals("NullPointerException", checkApp(mapOf("name" to "exchange.waves.invest")).code)
    }
}
