/*
 * Connects a Flutter method channel to a captcha helper. Each "showCaptchaDialog" call is handed
 * to a coroutine that asks the helper for a result. The reply goes back to Dart on the main
 * thread, either as a map or as an error, and the helper is dismissed after every reply. The
 * helper is created in onAttachedToEngine, so the activity callbacks, which attach, detach and
 * reattach the current activity, depend on engine attachment happening first.
 */
package exchange.waves.geetest_captcha_plugin

import com.google.gson.Gson
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

public class GeetestCaptchaPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    private lateinit var channel: MethodChannel
    private val gson = Gson()
    private lateinit var helper: GeeTestHelper

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        // Flags of 0 request no extra package data; the helper receives this info together with
        // the shared Gson instance.
        val packageInfo =
            flutterPluginBinding.applicationContext.packageManager.getPackageInfo(
                flutterPluginBinding.applicationContext.packageName,
                0
            )
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, GEE_TEST_CHANNEL_NAME)
        channel.setMethodCallHandler(this)
        helper = GeeTestHelper(packageInfo, gson)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == METHOD_NAME_SHOW_CAPTCHA_DIALOG) {
            // The argument map is handed to the helper unchanged.
            val arguments = call.arguments as Map<String, Any>

            showCaptchaDialog(arguments, result);
        } else {
            // Any other method name is reported to Dart as not implemented.
            result.notImplemented()
        }
    }

    private fun showCaptchaDialog(
        args: Map<String, Any>,
        callback: Result
    ) {
        // With no context given, the coroutine runs on Dispatchers.Default, so showCaptcha runs
        // off the main thread and the Result is answered later.
        GlobalScope.launch {
            try {
                val geeTestResult = helper.showCaptcha(args)

                sendSuccess(geeTestResult, callback)
            } catch (e: Exception) {
                sendFailure(GeeTestException.fromException(e), callback)
            }
        }
    }

    private suspend fun sendSuccess(
        geeTestResult: GeeTestResult?,
        callback: Result
    ) {
        // Replies to a MethodChannel Result are made on the main thread, so both reply paths
        // switch to Dispatchers.Main first.
        withContext(Dispatchers.Main) {
            // A null result reaches Dart as a null success value.
            callback.success(geeTestResult?.toMap())
            helper.dismiss()
        }
    }

    private suspend fun sendFailure(
        geeTestException: GeeTestException,
        callback: Result
    ) {
        withContext(Dispatchers.Main) {
            // No details object is sent, only the code and message.
            callback.error(
                geeTestException.code,
                geeTestException.message,
                null
            )
            helper.dismiss()
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        helper.attach(binding.activity)
    }

    /**
     * During a configuration change the helper is detached here and later given the new activity
     * in onReattachedToActivityForConfigChanges.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        helper.detach()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        helper.reattach(binding.activity)
    }

    override fun onDetachedFromActivity() {
        helper.detach()
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // Only the handler is cleared here; the helper is not detached at this point.
        channel.setMethodCallHandler(null)
    }

    companion object {
        private const val GEE_TEST_CHANNEL_NAME = "geetest_captcha_plugin"
        private const val METHOD_NAME_SHOW_CAPTCHA_DIALOG = "showCaptchaDialog"

        val LOG_TAG = GeetestCaptchaPlugin::class.java.simpleName
    }
}
