package verify

import nashid.verify.sdk.model.DocumentVerification

interface VerificationCallback {
    fun onVerificationResult(verification: DocumentVerification)
}
