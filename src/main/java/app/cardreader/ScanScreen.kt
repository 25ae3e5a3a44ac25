/*
 * Runs the card-scan screen. It shows a progress view, starts a ten-second retry countdown and
 * watches the ScanDocumentViewModel for scanner results. When AllArtifactsReady arrives, the
 * pending countdown is cancelled and the progress view fades out. At the end of that fade a
 * passport listener or a general listener takes over. refreshState advances the attempt count and
 * starts a fresh countdown, and onDestroy cancels whichever countdown is live.
 */
package app.cardreader

import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import app.liveness.Logger
import nashid.verify.sdk.model.DocumentType
import nashid.verify.sdk.model.ScanDocumentResult
import nashid.verify.sdk.utils.SdkConfig
import nashid.verify.sdkNew.databinding.ActivityScanBinding
import verify.ScanDocumentViewModel

/**
 * The card-scan screen: shows the scan in progress and retries on a countdown until the scanner
 * reports every image or maxAttempts runs out.
 */
class ScanScreen : ComponentActivity() {
    val logger = Logger("ScanScreen")
    /**
     * Scoped to this activity and created lazily on the first .value, which is the observe call in
     * onCreate.
     */
    val viewModel = viewModels<ScanDocumentViewModel>()
    val context: Context get() = this
    lateinit var binding: ActivityScanBinding
    val maxAttempts = 3
    /**
     * Starts at 1 because the countdown started in onCreate counts as the first attempt;
     * refreshState raises it, so after one call it reads 2 of 3.
     */
    var attempts = 1
    var retryTimer: RetryCountdownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityScanBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.progressView.visibility = View.VISIBLE
        // Only AllArtifactsReady triggers anything here; FileKeyResult and Error values pass
        // through this observer without effect.
        viewModel.value.scanResults.observe(this) { result ->
            if (result is ScanDocumentResult.AllArtifactsReady) playScanEndAnimation()
        }
        // The first countdown starts as soon as the screen is created; its delay is
        // RETRY_DELAY_MS, 10,000 ms.
        retryTimer = RetryCountdownTimer(this, RETRY_DELAY_MS).also { it.start() }
    }

    /** Counts the attempt and starts the next countdown. */
    fun refreshState() {
        attempts++
        logger.d("scan attempt $attempts of $maxAttempts")
        retryTimer = RetryCountdownTimer(this, RETRY_DELAY_MS).also { it.start() }
    }

    private fun playScanEndAnimation() {
        // Stops the pending countdown so no retry starts while the scan is already ending.
        retryTimer?.cancel()
        // Fades the progress view's alpha from 1 to 0 over 300 ms; the end listener is
        // PassportScanAnimationListener only when SdkConfig.viewType is PASSPORT.
        ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 300L
            addUpdateListener { binding.progressView.alpha = it.animatedValue as Float }
            addListener(
                if (SdkConfig.viewType == DocumentType.PASSPORT) PassportScanAnimationListener(this@ScanScreen)
                else ScanEndAnimationListener(this@ScanScreen)
            )
            start()
        }
    }

    override fun onDestroy() {
        // Stops any live countdown before the activity goes away.
        retryTimer?.cancel()
        super.onDestroy()
    }

    companion object {
        const val RETRY_DELAY_MS = 10_000L
    }
}
