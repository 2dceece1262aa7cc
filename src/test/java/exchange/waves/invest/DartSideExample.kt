package exchange.waves.invest

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: plays the Dart side against the app. Each line of the file named by -Dcalls is one
 * method call, `channel method [json arguments]`; each reply is printed as one line.
 *
 *     mvn -q test -Dtest=DartSideExample -Dcalls=calls.txt
 */
@RunWith(RobolectricTestRunner::class)
class DartSideExample {
    @Test
    fun run() {
        val app = DartSide.start()
        // Blank lines are skipped; one app serves every line, so state carries from call to call.
        File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }.forEach { line ->
            val (channel, method) = line.trim().split(Regex("\\s+"))
            println("$channel.$method -> ${DartSide.call(app, line)}")
        }
    }
}
