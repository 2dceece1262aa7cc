// Stand-in for Flutter's engine (not served here): no Dart VM, only the plugin registry and the
// messenger that the Dart side's method calls go through.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val binaryMessenger = BinaryMessenger()
    val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, binaryMessenger))

    class Plugins(private val binding: FlutterPlugin.FlutterPluginBinding) {
        internal val added = mutableListOf<FlutterPlugin>()

        // Flutter's engine skips a plugin whose class is already added, but this stub adds it
        // again and calls onAttachedToEngine once more.
        fun add(plugin: FlutterPlugin) {
            added += plugin
            plugin.onAttachedToEngine(binding)
        }

        internal fun detachAll() = added.forEach { it.onDetachedFromEngine(binding) }
    }

    private val activityAware get() = plugins.added.filterIsInstance<ActivityAware>()

    fun attachToActivity(activity: Activity) =
        activityAware.forEach { it.onAttachedToActivity(ActivityPluginBinding(activity)) }

    fun detachFromActivityForConfigChanges() =
        activityAware.forEach { it.onDetachedFromActivityForConfigChanges() }

    fun reattachToActivityForConfigChanges(activity: Activity) =
        activityAware.forEach { it.onReattachedToActivityForConfigChanges(ActivityPluginBinding(activity)) }

    fun detachFromActivity() = activityAware.forEach { it.onDetachedFromActivity() }

    fun destroy() = plugins.detachAll()
}
