/*
 * Carries the three values that validate sends, and SerializedName gives Gson the geetest_
 * snake_case keys for JSON.
 */
package exchange.waves.geetest_captcha_plugin.network

import com.google.gson.annotations.SerializedName

data class GeeTestValidateRequest (
    @SerializedName("geetest_challenge")
    val geetestChallenge: String,
    @SerializedName("geetest_seccode")
    val geetestSeccode: String,
    @SerializedName("geetest_validate")
    val geetestValidate: String
)
