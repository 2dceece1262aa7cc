/*
 * Answers Flutter's checkApp calls on the installed_app channel with whether a package is
 * installed on the device. Attaching to the engine stores the PackageManager and registers this
 * object as the channel's handler, so calls only arrive after that setup, and detaching clears the
 * handler.
 */
package exchange.waves.installed_app

import android.content.pm.PackageManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class InstalledAppPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var packageManager:  PackageManager

    private companion object {
        const val CHANNEL_NAME = "installed_app"
        const val METHOD_NAME = "checkApp"
        const val PACKAGE_NAME = "packageName"
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        packageManager = flutterPluginBinding.applicationContext.packageManager
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == METHOD_NAME) {
            checkApp(call.arguments, result)
        } else {
            result.notImplemented()
        }
    }

    private fun checkApp(arguments: Any?, result: Result) {
        try {
            // If the arguments are not a map or lack a packageName string, a cast fails here, and
            // the generic catch below reports it as an error named by the exception class.
            val info = packageManager.getPackageInfo((arguments as Map<*, *>)[PACKAGE_NAME] as String, 0)
            result.success(info != null)
        } catch (e: PackageManager.NameNotFoundException) {
            result.success(false)
        } catch (e: Exception) {
            result.error(e.javaClass.simpleName, e.localizedMessage, null)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
