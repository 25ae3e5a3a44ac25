/*
 * Receives each finished DocumentVerification that the SDK hands back to the app.
 */
package verify

import nashid.verify.sdk.model.DocumentVerification

fun interface VerificationCallback {
    fun onVerificationResult(verification: DocumentVerification)
}
