/*
 * Bridges the GeeTest SDK's callback listener to a suspended coroutine. The dialog's JSON result,
 * a close, or a failure each resume the shared continuation with a GeeTestResult, null, or a
 * GeeTestException. Every resume is guarded by isActive, so only the first outcome lands: resuming
 * twice would throw, and a cancelled caller is skipped. Other callbacks only log, and only when
 * debug is set.
 */
package exchange.waves.geetest_captcha_plugin

import android.util.Log
import com.geetest.sdk.GT3ErrorBean
import com.geetest.sdk.GT3Listener
import com.google.gson.Gson
import exchange.waves.geetest_captcha_plugin.network.GeeTestValidateRequest
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class CoroutineGeeTestListener(
    private val continuation: CancellableContinuation<GeeTestResult?>,
    private val utils: GeeTestUtils,
    private val gson: Gson,
    private val debug: Boolean
) : GT3Listener() {

    override fun onButtonClick() {
        maybeLog("onButtonClick")
        // The button tap is what starts the GeeTest request through utils.
        utils.getGeeTest()
        utils.loadingDialog?.setCancelable(false)
    }

    override fun onDialogReady(duration: String) {
        maybeLog("onDialogReady: $duration")
    }

    override fun onDialogResult(dialogResult: String) {
        maybeLog("onDialogResult: $dialogResult")
        // The dialog result is JSON whose fields map onto GeeTestValidateRequest; its challenge,
        // seccode and validate values become the result.
        val geeTestValidateRequest = gson.fromJson(dialogResult, GeeTestValidateRequest::class.java)
        val result = GeeTestResult(
            geeTestValidateRequest.geetestChallenge,
            geeTestValidateRequest.geetestSeccode,
            geeTestValidateRequest.geetestValidate
        )
        if (continuation.isActive) {
            continuation.resume(result)
        }
    }

    override fun onReceiveCaptchaCode(code: Int) {
        maybeLog("onReceiveCaptchaCode: $code")
        // Only code 1 dismisses the dialog; any other code is just logged.
        if (code == 1) {
            utils.dismissGeeTestDialog()
        }
    }

    override fun onStatistics(result: String) {
        maybeLog("onStatistics: $result")
    }

    override fun onSuccess(result: String?) {
        maybeLog("onSuccess: $result")
    }

    // Closing the dialog without a result resumes with null
    override fun onClosed(type: Int) {
        maybeLog("onClosed: $type")
        if (continuation.isActive) {
            continuation.resume(null)
        }
    }

    override fun onFailed(error: GT3ErrorBean) {
        maybeLog("onFailed: $error")
        if (continuation.isActive) {
            // The SDK's error bean keeps its own code and description in the thrown exception.
            continuation.resumeWithException(GeeTestException.fromBean(error))
        }
    }

    private fun maybeLog(message: String) {
        if (debug) Log.d(GeetestCaptchaPlugin.LOG_TAG, message)
    }
}
