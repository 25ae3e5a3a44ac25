package nashid.verify.sdk.model

import session.ArtifactType

/** What the document scanner reports while a scan runs. */
sealed class ScanDocumentResult {
    /** An image file was written; fileKey is its path. */
    data class FileKeyResult(val fileKey: String, val artifactType: ArtifactType) : ScanDocumentResult()

    data class Error(val message: String) : ScanDocumentResult()

    /** Every image the scan needs was written. */
    object AllArtifactsReady : ScanDocumentResult()
}
