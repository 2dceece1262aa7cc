/*
 * Wraps an SDK error or an exception as a code and description and turns it into a two-entry map.
 * Null values become empty strings, so the map never holds null.
 */
package exchange.waves.geetest_captcha_plugin

import com.geetest.sdk.GT3ErrorBean

class GeeTestFailure(private val code: String?, private val description: String?) {
    companion object {
        private const val errorCodeKey = "errorCode"
        private const val errorDescriptionKey = "errorDesc"

        operator fun invoke(bean: GT3ErrorBean): GeeTestFailure {
            return GeeTestFailure(bean.errorCode, bean.errorDesc)
        }

        /**
         * The code is the exception's simple class name, and the description is its raw message.
         */
        operator fun invoke(e: Exception): GeeTestFailure {
            return GeeTestFailure(e.javaClass.simpleName, e.message)
        }
    }

    fun toMap() = mapOf(
        errorCodeKey to (code ?: ""),
        errorDescriptionKey to (description ?: "")
    )
}
