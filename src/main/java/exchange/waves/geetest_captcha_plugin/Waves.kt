/*
 * Builds HTTP headers that identify the app: a one-line User-Agent made from the OS release,
 * package name, version name and long version code, plus a fixed Referer.
 */
package exchange.waves.geetest_captcha_plugin

import android.content.pm.PackageInfo
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat

const val WAVES_REFERER = "https://mobile.trading-app.example/android"

val PackageInfo.wavesUserAgent: String
    get() =
        """
        Android ${Build.VERSION.RELEASE}
        AppId/${applicationInfo!!.packageName}
        AppVersion/$versionName
        build ${PackageInfoCompat.getLongVersionCode(this)}
    """.trimIndent()
            .replace("\n", " ")

val PackageInfo.wavesHeaders
    get() = mapOf(
        "User-Agent" to wavesUserAgent,
        "Referer" to WAVES_REFERER
    )
