/*
 * When the passport scan animation ends, this logs the event and tells the screen's view model the
 * scan is complete, using the screen's context.
 */
package app.cardreader

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class PassportScanAnimationListener(private val screen: ScanScreen) :
    AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        screen.logger.d("passport scan completed")
        screen.viewModel.value.onScanComplete(screen.context)
    }
}
