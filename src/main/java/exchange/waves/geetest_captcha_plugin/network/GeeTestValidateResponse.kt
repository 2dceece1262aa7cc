/*
 * Holds the validate reply, which Gson fills from its result and version keys.
 */
package exchange.waves.geetest_captcha_plugin.network

import com.google.gson.annotations.SerializedName

data class GeeTestValidateResponse (
    @SerializedName("result")
    val result: String,
    @SerializedName("version")
    val version: String
)
