/*
 * Checks CoroutineGeeTestListener on its own. It resumes the coroutine with the first of a dialog
 * result, a close or a failure, and receiving captcha code 1 hides the loading dialog it showed.
 */
package exchange.waves.geetest_captcha_plugin

import android.app.Activity
import com.geetest.sdk.GT3ConfigBean
import com.geetest.sdk.GT3ErrorBean
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoroutineGeeTestListenerTest {
    private val utils = GeeTestUtils(Robolectric.buildActivity(Activity::class.java).setup().get())

    /**
     * Runs the callbacks in order on one listener and returns what the coroutine resumed with, or
     * a thrown exception as a failed Result. Resuming a continuation twice throws, so the passing
     * cases also show that the later callbacks were ignored.
     */
    private fun resumeWith(vararg callbacks: CoroutineGeeTestListener.() -> Unit) = runCatching {
        runBlocking {
            suspendCancellableCoroutine { continuation ->
                val listener = CoroutineGeeTestListener(continuation, utils, Gson(), false)
                callbacks.forEach { listener.it() }
            }
        }
    }

    private val dialogResult: CoroutineGeeTestListener.() -> Unit =
        { onDialogResult("""{"geetest_challenge":"c","geetest_seccode":"s","geetest_validate":"v"}""") }
    private val close: CoroutineGeeTestListener.() -> Unit = { onClosed(1) }
    private val failure: CoroutineGeeTestListener.() -> Unit =
        { onFailed(GT3ErrorBean("206", "request error", 0, null, null, null)) }

    @Test
    fun theFirstOfResultCloseAndFailureCounts() {
        assertEquals(GeeTestResult("c", "s", "v"), resumeWith(dialogResult, close, failure).getOrThrow())
        // A close that comes first resumes with null.
        assertNull(resumeWith(close, dialogResult, failure).getOrThrow())
        val error = resumeWith(failure, dialogResult, close).exceptionOrNull() as GeeTestException
        assertEquals("206" to "request error", error.code to error.message)
    }

    @Test
    fun onlyCodeOneDismissesTheDialog() {
        resumeWith({
            val listener = this
            // The config carries this listener, so the SDK's callbacks from startFlow reach it.
            utils.init(GT3ConfigBean().also { it.listener = listener })
            utils.startFlow() // the SDK calls onButtonClick, which shows the loading dialog
            onReceiveCaptchaCode(0)
            assertTrue(utils.loadingDialog!!.isShowing)
            // Only code 1 dismisses the dialog. The close passed after this block lets the
            // coroutine end.
            onReceiveCaptchaCode(1)
            assertFalse(utils.loadingDialog!!.isShowing)
        }, close).getOrThrow()
    }
}
