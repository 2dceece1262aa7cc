/*
 * Declares the two GeeTest HTTP calls as Retrofit suspend functions and builds their client.
 * Callers get an instance from create and call register and validate from a coroutine, each with
 * its full address, and Gson decodes the replies.
 */
package exchange.waves.geetest_captcha_plugin.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

interface GeeTestService {
    @GET
    suspend fun register(@Url api1: String, @HeaderMap headers: Map<String, String>): GeeTestRegisterResponse

    @FormUrlEncoded
    @Headers("Content-Type: application/x-www-form-urlencoded; charset=utf-8")
    @POST
    suspend fun validate(@Url api2: String, @Field("geetest_challenge") geetestChallenge: String,
                             @Field("geetest_seccode") geetestSeccode: String, @Field("geetest_validate") geetestValidate: String): GeeTestValidateResponse

    companion object {
        private const val EMPTY_URL = "http://localhost/"

        fun create(): GeeTestService {
            val retrofit = Retrofit.Builder()
                .baseUrl(EMPTY_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            return retrofit.create(GeeTestService::class.java)
        }
    }
}
