package session

import nashid.verify.sdk.model.NFC

/**
 * The SDK's shared session: the liveness images the face capture left, and through livenessState
 * the scan's state flags and collected data.
 */
class AppContainer {
    @Volatile
    var activeLivenessImage: ByteArray? = null
    @Volatile
    var passiveLivenessImage: ByteArray? = null
    @Volatile
    var activeLivenessFailed = false
    @Volatile
    var passiveLivenessFailed = false

    class LivenessState {
        private val state = State()
        private val container = Container()

        fun state() = state

        fun container() = container
    }

    class State {
        var documentValid: Boolean? = null
        var scanFinished = false
        var retryEnabled = false
        var passportReady = false
        var captureDone = false
    }

    /** What the scan, the chip and the liveness steps collected for the verification. */
    class Container {
        val artifactPaths = mutableMapOf<ArtifactType, String>()
        var omanIdFlag = false
        var skipScan = false
        var ocrOnlyScan = false
        var surname: String? = null
        var givenNames: String? = null
        var documentNumber: String? = null
        var barcodeType: String? = null
        var barcodeValue: String? = null
        /** The ID card's chip data, left by the NFC step. */
        var nfc: NFC? = null
        var ocrMaxRetriesReached = false
        var nfcMaxRetriesReached = false
        var passiveLivenessMaxRetriesReached = false
        var activeLivenessMaxRetriesReached = false

        fun storeArtifact(fileKey: String, type: ArtifactType) {
            artifactPaths[type] = fileKey
        }

        /** True when a retry limit was reached or a liveness image failed. */
        fun hasError(): Boolean {
            val images = getInstance()
            return ocrMaxRetriesReached || nfcMaxRetriesReached || passiveLivenessMaxRetriesReached ||
                activeLivenessMaxRetriesReached || images.activeLivenessFailed || images.passiveLivenessFailed
        }
    }

    companion object {
        val livenessState = LivenessState()
        private val instance = AppContainer()

        fun getInstance() = instance
    }
}
