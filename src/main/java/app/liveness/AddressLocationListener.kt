/*
 * Starts document verification on the activity's scan view model from a resolved latitude and
 * longitude, with a FailedArtifactsCallback built on that same view model.
 */
package app.liveness

import app.core.LocationCallback
import nashid.verify.sdk.ui.SkipNfcLiveNessActivity
import verify.FailedArtifactsCallback

class AddressLocationListener(private val activity: SkipNfcLiveNessActivity):LocationCallback {

    override fun onLocationResolved(
        address: String,
        lat: Double,
        lng: Double
    ) {
        val viewModel = activity.scanViewModel.value
        viewModel.verifyDocument(lat, lng, FailedArtifactsCallback(viewModel))
    }
}
