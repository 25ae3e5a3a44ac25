package nashid.verify.sdk

import nashid.verify.sdk.model.DocumentVerification
import verify.VerificationCallback

/**
 * Hands each finished verification to the app that uses the SDK, through the callback it set.
 */
class VerifySDKManager private constructor() {
    @Volatile
    var verificationCallback: VerificationCallback? = null

    fun submitVerification(result: DocumentVerification) {
        verificationCallback?.onVerificationResult(result)
    }

    /** Hands the verification on as failed, with its error codes or GENERAL_ERROR. */
    fun failedArtifactsVerification(verification: DocumentVerification) {
        verificationCallback?.onVerificationResult(
            verification.copy(
                verificationResult = 2,
                errorMessage = verification.errorMessage ?: "GENERAL_ERROR"
            )
        )
    }

    companion object {
        private val instance = VerifySDKManager()

        fun getInstance() = instance
    }
}
