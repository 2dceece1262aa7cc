/*
 * Connects Dart calls on the "flutter_intercom" channel to the Intercom Android SDK. Attaching
 * stores the Application, registers a process lifecycle observer and installs this object as the
 * call handler; detaching removes the handler and the observer. Each call is routed by method name
 * to a private handler. The handler checks its argument map, calls Intercom, then answers the
 * result once with a success, a user id or a formatted error. The open, push-token, hide and
 * logout handlers depend on the SDK having been set up through initIntercom. User attributes
 * combine device and app details with any custom map sent from Dart.
 */
package exchange.waves.flutter_intercom

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.annotation.NonNull
import androidx.lifecycle.ProcessLifecycleOwner
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration
import io.intercom.android.sdk.push.IntercomPushClient

class FlutterIntercomPlugin : FlutterPlugin, MethodCallHandler {

    private lateinit var channel: MethodChannel
    /**
     * Set in onAttachedToEngine. The handlers read it for SDK setup, the push token, package info
     * and system services, so calls before attaching would fail.
     */
    private lateinit var app: Application

    /**
     * One instance is kept so the same object added at attach can be removed at detach.
     */
    private val intercomLifecycleObserver = IntercomLifecycleObserver()

    /**
     * Method names sent from Dart; onMethodCall matches them exactly, and any other name gets
     * notImplemented.
     */
    companion object {
        private const val METHOD_NAME_INIT_INTERCOM = "initIntercom"
        private const val METHOD_NAME_SET_FIREBASE_TOKEN = "setFirebaseToken"
        private const val METHOD_NAME_OPEN_INTERCOM = "openIntercom"
        private const val METHOD_NAME_OPEN_INTERCOM_UNAUTHENTICATED = "openIntercomUnauthenticated"
        private const val METHOD_NAME_HIDE_INTERCOM = "hideIntercom"
        private const val METHOD_NAME_LOGOUT_INTERCOM = "logoutIntercom"
    }

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
        // initIntercom needs an Application, so the application context is cast to one.
        app = flutterPluginBinding.applicationContext as Application
        ProcessLifecycleOwner.get().lifecycle.addObserver(intercomLifecycleObserver)
        channel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_intercom").apply {
                setMethodCallHandler(this@FlutterIntercomPlugin)
            }
    }

    override fun onMethodCall(
        @NonNull call: MethodCall,
        @NonNull result: Result
    ) {
        when (call.method) {
            // These four handlers expect call.arguments to be a map; the hide and logout handlers
            // read no arguments.
            METHOD_NAME_INIT_INTERCOM -> initIntercom(app, call.arguments as Map<String, Any>, result)
            METHOD_NAME_SET_FIREBASE_TOKEN -> setFirebaseToken(call.arguments as Map<String, Any>, result)
            METHOD_NAME_OPEN_INTERCOM -> openIntercomActivity(call.arguments as Map<String, Any>, result)
            METHOD_NAME_OPEN_INTERCOM_UNAUTHENTICATED -> openIntercomActivityUnauthenticated(call.arguments as Map<String, Any>, result)
            METHOD_NAME_HIDE_INTERCOM -> hideIntercom(result)
            METHOD_NAME_LOGOUT_INTERCOM -> logoutIntercom(result)
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
        // Clearing the handler stops further calls from reaching this instance.
        channel.setMethodCallHandler(null)
        ProcessLifecycleOwner.get().lifecycle.removeObserver(intercomLifecycleObserver)
    }

    private fun initIntercom(app: Application, args: Map<String, Any>, result: Result) {
        // This check only rejects extra keys; missing or non-string values fall to the null checks
        // below. For example, three keys give an error built from "2" and "apiKey, appId".
        if (args.size > 2) return result.throwWrongArgumentsNumberError("apiKey", "appId")

        val apiKey = args["apiKey"] as? String
        val appId = args["appId"] as? String

        when {
            apiKey == null -> result.throwRequiredArgumentsExpectedError("apiKey")
            appId == null -> result.throwRequiredArgumentsExpectedError("appId")
            else -> {
                // The SDK is initialized before success is sent, so Dart can go on to open the
                // messenger once this call returns.
                Intercom.initialize(app, apiKey, appId)
                result.emitEmptySuccess()
            }
        }
    }

    private fun setFirebaseToken(args: Map<String, Any>, result: Result) {
        // Any map with more than the single token key is rejected. A missing or non-string token
        // is caught by the null check below.
        if (args.size > 1) return result.throwWrongArgumentsNumberError("token")
        val token: String? = args["token"] as? String

        when {
            token == null -> result.throwRequiredArgumentsExpectedError("token")
            else -> {
                IntercomPushClient().sendTokenToIntercom(app, token)
                result.emitEmptySuccess()
            }
        }
    }

    private fun openIntercomActivity(args: Map<String, Any>, result: Result) {
        // Allows up to three keys. If customAttrs is absent or not a map, attr is null and only
        // the built-in attributes are sent.
        if (args.size > 3) return result.throwWrongArgumentsNumberError(
            "address",
            "associateAddressUserUid",
            "customAttrs (optional)"
        )

        val address = args["address"] as? String
        val userAddress = args["associateAddressUserUid"] as? String
        val attr = args["customAttrs"] as? Map<String, String>

        when {
            // The return statements leave the method after the error, so the code below sees both
            // values as non-null.
            address == null -> return result.throwRequiredArgumentsExpectedError("address")
            userAddress == null -> return result.throwRequiredArgumentsExpectedError("associateAddressUserUid")
        }

        // User id is the uid joined with the last four characters of the address
        val addressTrimmed = address.substring(address.length - 4)
        // The address needs at least four characters for substring to succeed. For example, uid
        // "u1" and address "abc9f3e2" give "u1_f3e2".
        val userId = "${userAddress}_$addressTrimmed"

        // The user is registered with its attributes before the messenger is shown, and the built
        // id is returned to Dart as the success value.
        Intercom.client()
            .registerIdentifiedUser(
                Registration.create()
                    .withUserId(userId)
                    .withUserAttributes(createIntercomAttributes(attr))
            )
        Intercom.client().displayMessenger()
        result.success(userId)
    }

    private fun openIntercomActivityUnauthenticated(args: Map<String, Any>, result: Result) {
        if (args.size > 1) return result.throwWrongArgumentsNumberError(
            "customAttrs (optional)"
        )

        val attr = args["customAttrs"] as? Map<String, String>

        // No id is sent here. An unidentified user is registered, then the attributes are attached
        // through updateUser, and only then is the messenger shown.
        Intercom.client().registerUnidentifiedUser();
        Intercom.client().updateUser(createIntercomAttributes(attr));
        Intercom.client().displayMessenger();
        result.emitEmptySuccess()
    }

    private fun hideIntercom(result: Result) {
        // Hides the Intercom UI at once. The lifecycle observer does the same thing on a delay
        // after the app is backgrounded.
        Intercom.client().hideIntercom()
        result.emitEmptySuccess()
    }

    private fun logoutIntercom(result: Result) {
        // Ends the current Intercom user. A later open call registers a user again before showing
        // the messenger.
        Intercom.client().logout()
        result.emitEmptySuccess()
    }

    /**
     * Fixed device and app keys are added first, then every entry of attr is added after them; a
     * null attr adds nothing.
     */
    private fun createIntercomAttributes(attr: Map<String, String>?): UserAttributes {
        val intercomUserAttrs = UserAttributes.Builder()
            .withCustomAttribute("platform", "Android")
            .withCustomAttribute("version", getVersion())
            .withCustomAttribute("device", getDeviceName())
            .withCustomAttribute("carrierName", getCarrier() ?: "none")
            .withCustomAttribute("os", Build.VERSION.RELEASE)
            .withCustomAttribute("deviceId", getDeviceId())
            .withCustomAttribute("appName", app.packageName)
        attr?.forEach {
            intercomUserAttrs.withCustomAttribute(it.key, it.value)
        }
        return intercomUserAttrs.build()
    }

    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Avoids repeating the maker. For manufacturer "acme", model "acme X1" gives "Acme X1",
        // while model "X1" gives "Acme" plus " X1".
        return if (model.startsWith(manufacturer)) {
            model.capitalizeWithUSLocale()
        } else {
            "${manufacturer.capitalizeWithUSLocale()} $model"
        }
    }

    /**
     * Prefixes the Settings.Secure ANDROID_ID with "android:".
     */
    private fun getDeviceId(): String = "android:" +
            Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * Gives null when the service is not a TelephonyManager; the caller substitutes "none".
     */
    private fun getCarrier(): String? =
        (app.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName

    private fun getVersion(): String {
        val info: PackageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
        // From API 28 (P) the long version code is read; older releases use the int versionCode.
        val buildCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toString() else info.versionCode.toString()
        // For example, versionName "1.2.0" with code 45 gives "1.2.0(45)".
        return "${info.versionName}($buildCode)"
    }
}
