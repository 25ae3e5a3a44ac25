/*
 * When an animation finishes, submits document verification through the activity's scan view
 * model. It uses the latitude and longitude fixed at construction and a SubmitVerificationCallback
 * bound to that view model.
 */
package app.liveness

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import nashid.verify.sdk.ui.SkipNfcLiveNessActivity
import verify.SubmitVerificationCallback

class LocationAnimatorListener(
    private val activity: SkipNfcLiveNessActivity,
    private val latitude: Double,
    private val longitude: Double
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        activity.logger.log("Triggering direct verification submission with location data")
        val viewModel = activity.scanViewModel.value
        viewModel.verifyDocument(latitude,
            longitude, SubmitVerificationCallback(viewModel))
    }

}
