package exchange.waves.geetest_captcha_plugin

import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Stands in for the person at the captcha, which the SDK's servers would show and can't be had
 * here: once the SDK has opened the captcha (onButtonClick), [person] answers the app's listener on
 * the UI thread, as the SDK's web view does. The listener itself runs unchanged.
 */
@Implements(CoroutineGeeTestListener::class)
class ShadowCoroutineGeeTestListener {
    @RealObject
    private lateinit var listener: CoroutineGeeTestListener

    @Implementation
    fun onButtonClick() {
        // @Direct reaches the real method; calling listener.onButtonClick() here would come back
        // into this shadow.
        reflector(Real::class.java, listener).onButtonClick()
        // Posted rather than called, so the answer comes after onButtonClick returns, on the
        // looper the tests idle.
        Handler(Looper.getMainLooper()).post { person(listener) }
    }

    @ForType(CoroutineGeeTestListener::class)
    private interface Real {
        @Direct
        fun onButtonClick()
    }

    companion object {
        /**
         * Does nothing by default, so a test that doesn't set it leaves the captcha unanswered.
         */
        internal var person: (CoroutineGeeTestListener) -> Unit = {}
    }
}
