/*
 * Holds the captcha settings read from an untyped argument map and turns the display-related ones
 * into a GT3ConfigBean for the SDK. The companion's constants are the map keys.
 */
package exchange.waves.geetest_captcha_plugin

import com.geetest.sdk.GT3ConfigBean

data class GeeTestConfig(
    val api1: String,
    val api2: String?,
    val corners: Int,
    val lang: String,
    val timeout: Int,
    val webViewTimeout: Int,
    val debug: Boolean
) {
    companion object {
        private const val api1 = "api1"
        private const val api2 = "api2"
        private const val corners = "corners"
        private const val lang = "lang"
        private const val timeout = "timeout"
        private const val webViewTimeout = "webviewTimeout"
        private const val debug = "debug"
        /**
         * Hard casts throw if a required key is missing or has the wrong type; only api2 uses a
         * safe cast and becomes null instead. The timeout is read from the key spelled
         * "webviewTimeout".
         */
        fun fromArgs(args: Map<String, Any?>) = GeeTestConfig(
            args[api1] as String,
            args[api2] as? String,
            args[corners] as Int,
            args[lang] as String,
            args[timeout] as Int,
            args[webViewTimeout] as Int,
            args[debug] as Boolean
        )
    }

    /**
     * Builds a new bean on each read and copies only corners, lang and the two timeouts; api1,
     * api2 and debug are not passed on.
     */
    val configBean: GT3ConfigBean
        get()  {
            return GT3ConfigBean().apply {
                corners = this@GeeTestConfig.corners
                lang = this@GeeTestConfig.lang
                timeout = this@GeeTestConfig.timeout
                webviewTimeout = this@GeeTestConfig.webViewTimeout
            }
        }
}
