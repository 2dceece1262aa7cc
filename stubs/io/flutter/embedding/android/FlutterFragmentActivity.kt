// Stand-in for Flutter's FlutterFragmentActivity (the Flutter engine is not served here): the host
// part that creates the engine, registers the app's plugins through GeneratedPluginRegistrant (found
// by name, as Flutter does) and keeps them told of the activity. A configuration change keeps the
// engine and hands the plugins the new activity.
package io.flutter.embedding.android

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : FragmentActivity() {
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val retained = lastCustomNonConfigurationInstance as? FlutterEngine
        if (retained != null) {
            flutterEngine = retained
            retained.reattachToActivityForConfigChanges(this)
            return
        }
        flutterEngine = FlutterEngine(this)
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getMethod("registerWith", FlutterEngine::class.java)
            .invoke(null, flutterEngine)
        flutterEngine.attachToActivity(this)
    }

    @Deprecated("Keeps the engine across a configuration change")
    override fun onRetainCustomNonConfigurationInstance(): Any = flutterEngine

    override fun onDestroy() {
        if (isChangingConfigurations) {
            flutterEngine.detachFromActivityForConfigChanges()
        } else {
            flutterEngine.detachFromActivity()
            flutterEngine.destroy()
        }
        super.onDestroy()
    }
}
