/*
 * Robolectric tests of the view model built by ScanViewModelInitializer on a plain
 * ComponentActivity. Tests push values into scanResults or call setProcessing, then read the
 * shared session container, the skipLiveNess flag and the LiveData of skipNfcLiveNessLiveData.
 * verify() calls verifyDocument and returns the verification its callback delivers, then checks
 * the codes, the document type, the scan, chip, barcode and artifact fields, and how the SDK
 * callbacks pass results on. The fields are set up when each test instance is built, which is
 * before the @Before method runs resetSession.
 */
package verify

import android.provider.Settings
import androidx.activity.ComponentActivity
import app.liveness.ScanViewModelInitializer
import nashid.verify.sdk.VerifySDKManager
import nashid.verify.sdk.model.Barcode
import nashid.verify.sdk.model.DocumentType
import nashid.verify.sdk.model.DocumentVerification
import nashid.verify.sdk.model.Liveness
import nashid.verify.sdk.model.NFC
import nashid.verify.sdk.model.Scan
import nashid.verify.sdk.model.ScanDocumentResult
import nashid.verify.sdk.utils.SdkConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import session.AppContainer
import session.ArtifactType
import session.Holder
import session.Issuance
import session.Mrz
import session.NfcDocument
import session.NfcSession
import session.PersonDetails
import session.resetSession

@RunWith(RobolectricTestRunner::class)
class ScanViewModelTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own activity and view
     * model. Destroying the activity in one test does not affect the others.
     */
    private val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val viewModel = ScanViewModelInitializer(screen.get())()
    private val container = AppContainer.livenessState.container()
    /**
     * A getter, so every read returns the current value; null means nothing has set the flag yet.
     */
    private val skipLiveNess get() = viewModel.skipLiveNessRepository.liveNessState.skipLiveNess.value

    @Before
    fun reset() {
        resetSession()
        // ANDROID_ID is set to "android-1", which the ID card test expects as metaData.deviceId.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "android-1")
    }

    /**
     * Relies on verifyDocument calling back before it returns; otherwise result!! throws. The
     * coordinates are latitude 23.5 and longitude 58.4.
     */
    private fun verify(): DocumentVerification {
        var result: DocumentVerification? = null
        viewModel.verifyDocument(23.5, 58.4) { result = it }
        return result!!
    }

    @Test
    fun scanResultsAreStoredUntilTheViewModelIsCleared() {
        val results = viewModel.scanDocumentViewModel.scanResults
        results.value = ScanDocumentResult.FileKeyResult("/files/front.jpg", ArtifactType.FRONTSIDE_IMAGE)
        assertEquals("/files/front.jpg", container.artifactPaths[ArtifactType.FRONTSIDE_IMAGE])
        assertNull(skipLiveNess)
        // An error result sets skipLiveNess to true.
        results.value = ScanDocumentResult.Error("camera lost")
        assertEquals(true, skipLiveNess)
        // Resetting the flag to false shows that AllArtifactsReady sets it to true again.
        viewModel.skipLiveNessRepository.liveNessState.skipLiveNess.value = false
        results.value = ScanDocumentResult.AllArtifactsReady
        assertEquals(true, skipLiveNess)
        viewModel.setProcessing(true)
        // Destroying the activity clears the view model. Later results are not stored, and
        // processing reads false even though it was set to true just before.
        screen.destroy()
        results.value = ScanDocumentResult.FileKeyResult("/files/back.jpg", ArtifactType.BACKSIDE_IMAGE)
        assertNull(container.artifactPaths[ArtifactType.BACKSIDE_IMAGE])
        assertEquals(false, viewModel.skipNfcLiveNessLiveData.processing.value)
    }

    @Test
    fun setProcessingRequestsLivenessOnlyWithoutErrorsAndWithAMode() {
        val state = viewModel.skipNfcLiveNessLiveData
        // With both liveness modes off after the reset, setProcessing(true) marks NFC as skipped
        // and skips liveness without requesting it.
        viewModel.setProcessing(true)
        assertEquals(true, state.nfcSkipped.value)
        assertEquals(true, skipLiveNess)
        assertNull(state.liveNessRequested.value)
        viewModel.skipLiveNessRepository.liveNessState.skipLiveNess.value = false
        // Turning passive liveness on makes the next call request liveness and leave skipLiveNess
        // false.
        SdkConfig.isPassiveLiveNessEnabled = true
        viewModel.setProcessing(true)
        assertEquals(true, state.liveNessRequested.value)
        assertEquals(false, skipLiveNess)
        // A failed passive liveness makes setProcessing skip liveness again, even though the mode
        // is still enabled.
        AppContainer.getInstance().passiveLivenessFailed = true
        viewModel.setProcessing(true)
        assertEquals(true, skipLiveNess)
        viewModel.setProcessing(false)
        assertEquals(false, state.processing.value)
    }

    @Test
    fun idCardVerificationCarriesScanChipAndBarcode() {
        container.apply {
            // The scan values come out in this order: surname, given names, document number.
            surname = "AL BALUSHI"; givenNames = "SAID"; documentNumber = "12345678"
            barcodeType = "CODE_128"; barcodeValue = "OM123"; nfc = NFC(cardNumber = "12345678")
        }
        container.storeArtifact("/files/front.jpg", ArtifactType.FRONTSIDE_IMAGE)
        val result = verify()
        assertEquals(1, result.verificationResult)
        assertNull(result.errorMessage)
        // Type 1 matches the OMAN_ID view type that resetSession sets; the passport test expects
        // 2.
        assertEquals(1, result.type)
        assertEquals(listOf("AL BALUSHI", "SAID", "12345678"), result.mainData.scan.values)
        assertEquals("12345678", result.mainData.nfc.cardNumber)
        assertEquals(Barcode("CODE_128", "OM123"), result.mainData.barcode)
        assertEquals("/files/front.jpg", result.artifacts.frontsideImage)
        assertEquals("android-1", result.metaData.deviceId)
        assertEquals(58.4, result.metaData.longitude, 0.0)
        // Once nfcBlocked is set, the chip data sent is an empty NFC, even though container.nfc is
        // still set.
        session.DeviceState.instance.nfcBlocked = true
        assertEquals(NFC(), verify().mainData.nfc)
    }

    @Test
    fun passportVerificationReadsTheChipDocument() {
        SdkConfig.viewType = DocumentType.PASSPORT
        container.surname = "SMITH"; container.givenNames = "JOHN"; container.documentNumber = "P1"
        // The expected NFC draws on all four parts: MRZ fields, the holder name, the first place
        // of birth, the issuance date, and the address at two positions, plus two empty strings.
        NfcSession.getInstance().setCurrent(NfcDocument(
            Mrz("P", "GBR", "GBR", "P1", "800101", "M", "300101"),
            PersonDetails(placeOfBirth = listOf("LONDON"), permanentAddress = listOf("1 HIGH ST")),
            Issuance("200101"),
            Holder("JOHN SMITH")
        ))
        val result = verify()
        assertEquals(2, result.type)
        // For a passport, the scan values leave out the document number, even though "P1" is set.
        assertEquals(listOf("SMITH", "JOHN"), result.mainData.scan.values)
        assertEquals(
            NFC("800101", "JOHN SMITH", "GBR", "P1", "GBR", "300101", "M", "LONDON", "1 HIGH ST", "", "", "P", "200101", "1 HIGH ST"),
            result.mainData.nfc
        )
        // With no current chip document, the chip data is empty.
        NfcSession.getInstance().setCurrent(null)
        assertEquals(NFC(), verify().mainData.nfc)
    }

    @Test
    fun retryLimitsAndErrorsFailTheVerificationWithTheFirstCode() {
        // With both limits reached, the error code is the OCR one.
        container.ocrMaxRetriesReached = true
        container.nfcMaxRetriesReached = true
        val result = verify()
        assertEquals(2, result.verificationResult)
        assertEquals("OCR_MAX_RETRIES", result.errorMessage)
        container.ocrMaxRetriesReached = false
        container.nfcMaxRetriesReached = false
        // A failed active liveness gives GENERAL_ERROR even though active liveness is not enabled
        // in SdkConfig.
        AppContainer.getInstance().activeLivenessFailed = true
        assertEquals(2 to "GENERAL_ERROR", verify().let { it.verificationResult to it.errorMessage })
    }

    @Test
    fun flaggedOmanIdUnderMala2aaCheckSendsEverythingEmpty() {
        // With the Mala2aa check on and omanIdFlag set, scan, chip and liveness data all go out
        // empty, even though data is present and liveness was requested.
        SdkConfig.isMala2aaCheckEnabled = true
        SdkConfig.isActiveLiveNessEnabled = true
        viewModel.skipNfcLiveNessLiveData.liveNessRequested.value = true
        container.apply { omanIdFlag = true; surname = "A"; nfc = NFC(cardNumber = "1") }
        val data = verify().mainData
        assertEquals(Triple(Scan(), NFC(), Liveness()), Triple(data.scan, data.nfc, data.liveness))
    }

    @Test
    fun sdkManagerHandsSubmittedAndFailedVerificationsToTheApp() {
        val received = mutableListOf<DocumentVerification>()
        VerifySDKManager.getInstance().verificationCallback = VerificationCallback { received += it }
        val verification = verify()
        // SubmitVerificationCallback passes the verification on unchanged.
        SubmitVerificationCallback(viewModel).onVerificationResult(verification)
        // FailedArtifactsCallback forces result code 2. It gives GENERAL_ERROR in the first case
        // and keeps an existing code such as NFC_MAX_RETRIES in the second.
        FailedArtifactsCallback(viewModel).onVerificationResult(verification)
        FailedArtifactsCallback(viewModel).onVerificationResult(verification.copy(errorMessage = "NFC_MAX_RETRIES"))
        assertEquals(verification, received[0])
        assertEquals(2 to "GENERAL_ERROR", received[1].verificationResult to received[1].errorMessage)
        assertEquals(2 to "NFC_MAX_RETRIES", received[2].verificationResult to received[2].errorMessage)
    }
}
