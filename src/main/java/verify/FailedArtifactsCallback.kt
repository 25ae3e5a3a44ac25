package verify

import nashid.verify.sdk.VerifySDKManager
import nashid.verify.sdk.model.DocumentVerification

/**
 * Forwards each finished verification to the SDK's failed-artifacts handling rather than to normal
 * submission.
 */
class FailedArtifactsCallback(scanViewModel: ScanViewModel): VerificationCallback {
    /**
     * This method is called when the document verification is complete.
     * @param verification The verification result.
     */
    override fun onVerificationResult(verification: DocumentVerification) {
        VerifySDKManager.getInstance().failedArtifactsVerification(verification)
    }
}
