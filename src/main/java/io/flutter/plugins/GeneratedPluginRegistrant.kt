package io.flutter.plugins

import exchange.waves.flutter_intercom.FlutterIntercomPlugin
import exchange.waves.geetest_captcha_plugin.GeetestCaptchaPlugin
import exchange.waves.installed_app.InstalledAppPlugin
import io.flutter.embedding.engine.FlutterEngine

/**
 * Registers the app's plugins with the engine; the host looks this class up by name when it
 * creates the engine.
 */
object GeneratedPluginRegistrant {
    /**
     * Static on the JVM, so the host's reflective invoke with a null receiver can call it.
     */
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(FlutterIntercomPlugin())
        flutterEngine.plugins.add(GeetestCaptchaPlugin())
        flutterEngine.plugins.add(InstalledAppPlugin())
    }
}
