/*
 * Hides the Intercom UI after the app stays in the background for a minute. Pause queues a hide on
 * the main-thread handler, and a resume before it runs cancels it.
 */
package exchange.waves.flutter_intercom

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import io.intercom.android.sdk.Intercom

class IntercomLifecycleObserver : DefaultLifecycleObserver {

    private val handler = Handler(Looper.getMainLooper())
    private val hideIntercomTask = Runnable { Intercom.client().hideIntercom() }

    override fun onResume(owner: LifecycleOwner) {
        handler.removeCallbacks(hideIntercomTask)
    }

    override fun onPause(owner: LifecycleOwner) {
        handler.postDelayed(hideIntercomTask, SESSION_LIFE_AFTER_MINIMIZE)
    }

    companion object {
        /**
         * The delay in milliseconds, 60 × 1000 = 60,000.
         */
        const val SESSION_LIFE_AFTER_MINIMIZE = 60 * 1000L
    }
}
