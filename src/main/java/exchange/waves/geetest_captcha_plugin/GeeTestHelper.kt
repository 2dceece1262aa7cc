package exchange.waves.geetest_captcha_plugin

import android.app.Activity
import android.content.pm.PackageInfo

import com.google.gson.Gson

import exchange.waves.geetest_captcha_plugin.network.GeeTestService
import exchange.waves.geetest_captcha_plugin.network.GeeTestValidateResponse

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * A wrapper around [GeeTestUtils] that performs the registration and validation network requests
 * around the captcha flow.
 */
internal class GeeTestHelper(
    private val packageInfo: PackageInfo,
    private val gson: Gson,
) {
    private var geeTestUtils: GeeTestUtils? = null
    private var captchaFlow: CancellableContinuation<GeeTestResult?>? = null

    /**
     * Created on the first register or validate call, not when the helper is constructed.
     */
    private val geeTestService: GeeTestService by lazy { GeeTestService.create() }

    fun attach(activity: Activity) {
        geeTestUtils = GeeTestUtils(activity)
    }

    suspend fun showCaptcha(
        args: Map<String, Any?>,
    ): GeeTestResult? = withContext(Dispatchers.Main) {
        // Throws IllegalArgumentException if attach or reattach has not run since the last detach.
        val utils = requireNotNull(geeTestUtils)
        val config = GeeTestConfig.fromArgs(args)
        // get the json object response from the registration API endpoint
        val registrationJson = getRegistrationJson(config)
        // wait for the user to get past the captcha challenge
        val registrationResult = startCaptchaFlow(config, utils, registrationJson)

        return@withContext handleRegistrationResult(config, registrationResult)
    }

    private suspend fun getRegistrationJson(config: GeeTestConfig): JSONObject =
        withContext(Dispatchers.IO) {
            // The Gson response is turned into JSON text and parsed again, because setApi1Json
            // takes an org.json JSONObject.
            return@withContext geeTestService.register(config.api1, packageInfo.wavesHeaders)
                .let { JSONObject(gson.toJson(it)) }
        }

    /**
     * The coroutine stays suspended until the listener resumes the continuation, so the flow must
     * always end in a resume.
     */
    private suspend fun startCaptchaFlow(
        config: GeeTestConfig,
        utils: GeeTestUtils,
        registrationJson: JSONObject,
    ): GeeTestResult? = suspendCancellableCoroutine { continuation ->
        captchaFlow = continuation
        with(config.configBean) {
            setApi1Json(registrationJson)
            // The listener gets the continuation, so the result or failure of the challenge comes
            // back through it.
            setListener(CoroutineGeeTestListener(continuation, utils, gson, config.debug))
            utils.init(this)
            utils.startFlow()
        }
    }

    private suspend fun handleRegistrationResult(
        config: GeeTestConfig,
        registrationResult: GeeTestResult?,
    ): GeeTestResult? {
        // If API2 is not provided or registrationResult is null then just return the registration result.
        return registrationResult?.let { result ->
            config.api2?.let { api2 -> validateResult(api2, result) } ?: result
        }
    }

    private suspend fun validateResult(
        api2: String,
        registrationResult: GeeTestResult,
    ): GeeTestResult {
        // Only result and version come from validation; challenge, secCode and validate are kept
        // from the captcha result.
        val validationResult: GeeTestValidateResponse = withContext(Dispatchers.IO) {
            geeTestService.validate(
                api2 = api2,
                geetestChallenge = registrationResult.challenge,
                geetestSeccode = registrationResult.secCode,
                geetestValidate = registrationResult.validate
            )
        }

        return registrationResult.copy(
            result = validationResult.result,
            version = validationResult.version,
        )
    }

    fun reattach(activity: Activity) {
        // The captcha dialog may still be open for a recreated activity, so its layout is updated here.
        if (geeTestUtils == null) {
            geeTestUtils = GeeTestUtils(activity)
        }
        geeTestUtils?.changeDialogLayout()
    }

    fun dismiss() {
        geeTestUtils?.dismissLoadingDialog()
        geeTestUtils?.dismissGeeTestDialog()
    }

    /**
     * A captcha flow still open is cancelled with the utilities. After this, showCaptcha throws
     * until attach or reattach is called again.
     */
    fun detach() {
        captchaFlow?.cancel()
        geeTestUtils?.destroy()
        geeTestUtils = null
    }
}
