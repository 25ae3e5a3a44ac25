/*
 * When the scan end animation finishes, this tells the screen's view model the scan is complete,
 * without logging.
 */
package app.cardreader

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class ScanEndAnimationListener(private val screen: ScanScreen) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        screen.viewModel.value.onScanComplete(screen.context)
    }
}
