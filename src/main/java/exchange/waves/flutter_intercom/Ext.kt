/*
 * Extension helpers that let the plugin answer a method channel call in one step: an empty
 * success, or an error whose code and message come from a PluginError, with the message filled in
 * from the given argument names.
 */
package exchange.waves.flutter_intercom

import io.flutter.plugin.common.MethodChannel
import java.util.Locale

fun String.capitalizeWithUSLocale(): String =
    this.capitalize(Locale.US)

fun MethodChannel.Result.emitEmptySuccess() = this.success(null)

fun MethodChannel.Result.throwError(error: PluginError, vararg args: String) =
    this.error(error.code.toString(), String.format(error.message, *args), null)

fun MethodChannel.Result.throwWrongArgumentsNumberError(vararg argNames: String) =
    this.throwError(
        PluginError.WRONG_ARGUMENTS_NUMBER,
        argNames.size.toString(),
        argNames.joinToString(", ")
    )

fun MethodChannel.Result.throwRequiredArgumentsExpectedError(vararg argNames: String) =
    this.throwError(
        PluginError.REQUIRED_ARGUMENTS_EXPECTED,
        argNames.joinToString(", ")
    )
