package session

import android.os.Looper
import java.time.Duration
import nashid.verify.sdk.VerifySDKManager
import nashid.verify.sdk.model.DocumentType
import nashid.verify.sdk.utils.SdkConfig
import org.robolectric.Shadows.shadowOf

/** Puts the SDK's process-wide state back as a new process has it; Robolectric keeps it between tests. */
fun resetSession() {
    AppContainer.livenessState.state().apply {
        documentValid = null; scanFinished = false; retryEnabled = false; passportReady = false; captureDone = false
    }
    AppContainer.livenessState.container().apply {
        artifactPaths.clear(); omanIdFlag = false; skipScan = false; ocrOnlyScan = false
        surname = null; givenNames = null; documentNumber = null; barcodeType = null; barcodeValue = null; nfc = null
        ocrMaxRetriesReached = false; nfcMaxRetriesReached = false
        passiveLivenessMaxRetriesReached = false; activeLivenessMaxRetriesReached = false
    }
    AppContainer.getInstance().apply {
        activeLivenessImage = null; passiveLivenessImage = null; activeLivenessFailed = false; passiveLivenessFailed = false
    }
    NfcSession.getInstance().setCurrent(null)
    DeviceState.instance.nfcBlocked = false
    SdkConfig.apply {
        viewType = DocumentType.OMAN_ID; isOcrEnabled = true; isMrzEnabled = true; isNfcScanningEnabled = true
        isFaceMatchingEnabled = false; isActiveLiveNessEnabled = false; isPassiveLiveNessEnabled = false
        isMala2aaCheckEnabled = false
    }
    VerifySDKManager.getInstance().verificationCallback = null
}

/** Runs the main looper, and lets background work go on, until done() or 20 s of looper time. */
fun idleUntil(done: () -> Boolean) {
    repeat(200) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
}
