/*
 * Holds the three strings a finished captcha returns, plus the result and version that a later
 * server check may add, and turns them into a map with fixed string keys.
 */
package exchange.waves.geetest_captcha_plugin

/**
 * Contains the distinct fields returned after a successful captcha
 */
data class GeeTestResult(
    val challenge: String,
    val secCode: String,
    val validate: String,
    val result: String? = null,
    val version: String? = null
) {
    /**
     * When result or version is unset, its key still appears in the map with a null value, so all
     * five keys are always present.
     */
    fun toMap() = mapOf(
        challengeKey to challenge,
        secCodeKey to secCode,
        validateKey to validate,
        versionKey to version,
        resultKey to result
    )

    private companion object {
        const val challengeKey = "geetest_challenge"
        const val secCodeKey = "geetest_seccode"
        const val validateKey = "geetest_validate"
        const val resultKey = "result"
        const val versionKey = "version"
    }
}
