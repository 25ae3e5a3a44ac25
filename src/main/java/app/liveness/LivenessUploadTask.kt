/*
 * Processes the enabled active and passive liveness images, uploads them at the same time, then
 * waits briefly for a location before starting verification. Each branch reads its stored image
 * from the AppContainer singleton. When the image is missing or processing throws, the branch sets
 * the matching failed flag there, so one branch failing does not stop the other. UI callbacks and
 * the final verification or failure screen run on Dispatchers.Main.
 */
package app.liveness

import session.AppContainer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import nashid.verify.sdk.ui.SkipNfcLiveNessActivity
import nashid.verify.sdk.utils.SdkConfig

class LivenessUploadTask(private val activity: SkipNfcLiveNessActivity) {

    /**
     * Must be called from a coroutine. The upload jobs belong to the given scope, and cancellation
     * is rethrown rather than turned into a failure screen.
     */
    suspend fun run(scope: CoroutineScope) {
        val uploadRequests = mutableListOf<Deferred<Any?>>()

        try {
            if(SdkConfig.isActiveLiveNessEnabled) {
                activity.logger.log("Processing active liveNess image")
                val activeImage = AppContainer.getInstance().activeLivenessImage
                // The stored image is only checked for presence and logged. The bitmap that gets
                // uploaded comes from captureActiveImage.
                if(activeImage == null) {
                    activity.logger.log("Active liveNess image not found in Utility")
                    AppContainer.getInstance().activeLivenessFailed = true
                }else {
                    try {
                        activity.logger.log("Active liveNess image size: ${activeImage.size}")
                        val activeBitmap = activity.captureActiveImage()
                        val processedActiveBitmap = activity.processImage(activeBitmap)
                        withContext(Dispatchers.Main) {
                            activity.onActiveImageProcessed()
                        }
                        // The upload starts at once in scope and is not awaited here, so the
                        // passive branch can process its image while this upload runs.
                        uploadRequests.add(scope.async {
                            activity.uploadImage(processedActiveBitmap)
                        })
                    }catch (exception: Exception) {
                        activity.logger.log("Error processing active liveness image: $exception")
                        AppContainer.getInstance().activeLivenessFailed = true
                    }
                }
            }
            if(SdkConfig.isPassiveLiveNessEnabled) {
                activity.logger.log("Processing passive liveNess image")
                val passiveImage = AppContainer.getInstance().passiveLivenessImage
                if(passiveImage == null) {
                    activity.logger.log("Passive liveNess image not found in Utility")
                    AppContainer.getInstance().passiveLivenessFailed = true
                }else {
                    try {
                        val passiveBitmap = activity.capturePassiveImage()
                        val processedPassiveBitmap = activity.processImage(passiveBitmap)
                        withContext(Dispatchers.Main) {
                            activity.onPassiveImageProcessed()
                        }
                        uploadRequests.add(scope.async {
                            activity.uploadImage(processedPassiveBitmap)
                        })
                    }catch (exception: Exception) {
                        activity.logger.log("Error processing passive liveness image: $exception")
                        AppContainer.getInstance().passiveLivenessFailed = true
                    }
                }
            }

            activity.logger.log("Waiting for ${uploadRequests.size} liveness upload jobs to complete...")
            // There are no jobs when both kinds are disabled or both failed. The exception goes to
            // the generic handler below, which shows the failure screen.
            if(uploadRequests.isEmpty()) {
                activity.logger.log("No liveness images to upload - marking uploads as failed")
                throw IllegalStateException("No liveness images available for upload")
            }
            // awaitAll throws if any upload fails, so verification starts only when every queued
            // upload succeeds.
            uploadRequests.awaitAll()
            activity.logger.log("All liveness uploads completed")

            activity.logger.log("Checking for cached location data...")
            var cachedLocation = activity.lastLocation

            // Waiting happens only when nothing is cached and a request is still running;
            // otherwise the cached value, even if null, is used at once.
            if(cachedLocation == null && activity.isLocationRequestInProgress) {
                activity.logger.log("Location request still in progress, waiting for completion...")
                // Poll for up to two seconds while the location request is still running
                var waitTime = 0L
                // Example: with 100 ms steps, at most 20 delays run before waitTime reaches 2000.
                // The loop ends sooner once lastLocation is set or the request finishes.
                while(cachedLocation == null && waitTime < 2000 && activity.isLocationRequestInProgress) {
                    delay(100)
                    waitTime += 100
                    cachedLocation = activity.lastLocation
                }
            }

            // Without a location, verification still goes ahead with coordinates 0.0, 0.0.
            val locationData = cachedLocation ?: Triple(0.0, 0.0, "")
            activity.logger.log("Using location data: lat=${locationData.first}, lng=${locationData.second}")

            delay(500)
            activity.logger.log("File key processing delay completed, proceeding with verification")

            withContext(Dispatchers.Main) {
                activity.startVerification(locationData)
            }
        }catch (exception: CancellationException) {
            activity.logger.log("handleLiveNessImage coroutine was cancelled (likely due to lifecycle change)")
            throw exception
        }catch (exception: Exception) {
            activity.logger.log("Error in handleLivenNessImage : $exception")
            withContext(Dispatchers.Main) {
                activity.showVerificationFailure()
            }
        }
    }
}
