/*
 * Gives every error reported to callers a string code and message.
 */
package exchange.waves.geetest_captcha_plugin

import com.geetest.sdk.GT3ErrorBean
import retrofit2.HttpException

class GeeTestException(val code: String, override val message: String) : Exception(message) {

    companion object {
        /**
         * An existing GeeTestException passes through unchanged. An HTTP error uses its status,
         * for example 404 becomes code "404". Anything else uses the exception's class name, with
         * its message or an empty string.
         */
        fun fromException(e: Exception): GeeTestException {
            return when (e) {
                is GeeTestException -> e
                is HttpException -> GeeTestException(
                    e.code().toString(),
                    e.message()
                )
                else -> GeeTestException(
                    e::class.java.simpleName,
                    e.localizedMessage ?: e.message ?: ""
                )
            }
        }

        fun fromBean(bean: GT3ErrorBean) : GeeTestException {
            return GeeTestException(
                bean.errorCode,
                bean.errorDesc
            )
        }
    }
}
