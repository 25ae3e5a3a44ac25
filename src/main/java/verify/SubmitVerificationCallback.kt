package verify

import nashid.verify.sdk.VerifySDKManager
import nashid.verify.sdk.model.DocumentVerification

/**
 * Forwards each finished verification to the SDK as a normal submission, not the failed-artifacts
 * path.
 */
class SubmitVerificationCallback(scanViewModel: ScanViewModel): VerificationCallback {
    /**
     * This method is called when the document verification is complete.
     *  @param result The verification result.
     */
    override fun onVerificationResult(result: DocumentVerification) {
        VerifySDKManager.getInstance().submitVerification(result)
    }
}
