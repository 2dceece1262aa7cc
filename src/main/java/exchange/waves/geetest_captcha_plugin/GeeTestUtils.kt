/*
 * Wraps one GT3GeetestUtils made for an activity and passes each call straight through, with init
 * taking the config before startFlow runs. The loading dialog is found by reflection, so
 * dismissing it does nothing when that lookup gives null.
 */
package exchange.waves.geetest_captcha_plugin

import android.app.Activity
import android.app.Dialog

import com.geetest.sdk.GT3ConfigBean
import com.geetest.sdk.GT3GeetestUtils
import com.geetest.sdk.d
import com.geetest.sdk.g

internal class GeeTestUtils(
    activity: Activity,
) {

    private val utils = GT3GeetestUtils(activity)

    fun init(bean: GT3ConfigBean) = utils.init(bean)

    fun getGeeTest() = utils.getGeetest()

    fun startFlow() = utils.startCustomFlow()

    fun changeDialogLayout() = utils.changeDialogLayout()

    fun showSuccessDialog() = utils.showSuccessDialog()

    fun showFailureDialog() = utils.showFailedDialog()

    fun dismissGeeTestDialog() = utils.dismissGeetestDialog()

    fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
    }

    val version: String get() = GT3GeetestUtils.getVersion()

    val loadingDialog: Dialog? get() = findLoadingDialog()

    // Reads the SDK's private loading dialog through reflection.
    private fun findLoadingDialog(): d? {
        // Any failure in the lookup, such as a missing field or a failed cast, is caught and
        // becomes null rather than an exception.
        return try {
            // Two steps: field d of the holder object holds a g, and field d of that g holds the
            // dialog.
            val holderField = utils.holder.d().javaClass.getDeclaredField("d")
            holderField.isAccessible = true
            val dialogHolder = holderField.get(utils.holder.d()) as g
            val dialogField = dialogHolder.javaClass.getDeclaredField("d")
            dialogField.isAccessible = true
            dialogField.get(dialogHolder) as d
        } catch (e: Exception) {
            null
        }
    }

    fun destroy() = utils.destory()
}
