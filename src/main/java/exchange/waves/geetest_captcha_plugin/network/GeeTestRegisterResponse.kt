/*
 * Holds the register call's JSON reply, which Gson fills by the SerializedName keys, so
 * new_captcha lands in newCaptcha.
 */
package exchange.waves.geetest_captcha_plugin.network

import com.google.gson.annotations.SerializedName

data class GeeTestRegisterResponse (
    @SerializedName("challenge")
    val challenge: String,
    @SerializedName("gt")
    val gt: String,
    @SerializedName("new_captcha")
    val newCaptcha: Boolean,
    @SerializedName("success")
    val success: Long
)
