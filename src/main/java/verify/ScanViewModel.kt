/*
 * Tracks a document scan and builds its final verification result. An observer registered at
 * construction watches the scan results, storing artifact keys in the shared liveness container
 * and setting the skip-liveness flag on errors or once all artifacts are ready.
 * setProcessing(true) decides whether liveness is requested or skipped, and verifyDocument reads
 * that decision later when it builds its Liveness section. verifyDocument fetches metadata, then
 * combines the scan, NFC, liveness, barcode and artifact-path data with the container's retry and
 * error flags into a DocumentVerification, which it passes to the callback. onCleared removes the
 * observer and resets the shared skip state.
 */
package verify

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import repository.SkipLiveNessRepository
import session.AppContainer
import session.ArtifactType
import session.DeviceState
import session.NfcSession
import nashid.verify.sdk.model.Artifacts
import nashid.verify.sdk.model.Barcode
import nashid.verify.sdk.model.DocumentType
import nashid.verify.sdk.model.DocumentVerification
import nashid.verify.sdk.model.Liveness
import nashid.verify.sdk.model.MainData
import nashid.verify.sdk.model.MetaDataModel
import nashid.verify.sdk.model.NFC
import nashid.verify.sdk.model.Scan
import nashid.verify.sdk.model.ScanDocumentResult
import nashid.verify.sdk.utils.SdkConfig

class ScanViewModel(
    val skipNfcLiveNessLiveData: SkipNfcLiveNessState,
    val skipLiveNessRepository: SkipLiveNessRepository,
    val application: Application,
    val scanDocumentViewModel: ScanDocumentViewModel
) : ViewModel() {

    /**
     * Kept so onCleared can remove it: observeForever is not tied to a lifecycle, so the observer
     * stays attached until it is removed explicitly.
     */
    var scanResultObserver: Observer<ScanDocumentResult>? = null

    init {
        registerScanObserver()
    }

    fun registerScanObserver() {
        // The three checks are separate ifs, but a result matches at most one of these types. Both
        // Error and AllArtifactsReady set the skip-liveness flag.
        val observer = Observer<ScanDocumentResult> { result ->
            if (result is ScanDocumentResult.FileKeyResult) {
                AppContainer.livenessState.container()
                    .storeArtifact(result.fileKey, result.artifactType)
            }
            if (result is ScanDocumentResult.Error) {
                skipLiveNessRepository.liveNessState.skipLiveNess.value = true
            }
            if (result is ScanDocumentResult.AllArtifactsReady) {
                skipLiveNessRepository.liveNessState.skipLiveNess.value = true
            }
        }

        scanResultObserver = observer
        // LiveData requires observeForever to be called on the main thread, so a call from any
        // other thread is posted to the main looper instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            scanDocumentViewModel.scanResults.observeForever(observer)
        } else {
            Handler(Looper.getMainLooper()).post {
                scanDocumentViewModel.scanResults.observeForever(observer)
            }
        }
    }

    /**
     * Passing false only clears the processing flag. Passing true marks NFC as skipped and then
     * picks one outcome: a container error skips liveness, an enabled active or passive liveness
     * mode requests it, and otherwise liveness is skipped.
     */
    fun setProcessing(isProcessing: Boolean) {
        skipNfcLiveNessLiveData.processing.value = isProcessing
        if (!isProcessing) {
            skipNfcLiveNessLiveData.processing.value = false
            return
        }

        skipNfcLiveNessLiveData.nfcSkipped.value = true
        if (AppContainer.livenessState.container().hasError()) {
            skipLiveNessRepository.liveNessState.skipLiveNess.value = true
        } else if (SdkConfig.isActiveLiveNessEnabled || SdkConfig.isPassiveLiveNessEnabled) {
            skipNfcLiveNessLiveData.liveNessRequested.value = true
        } else {
            skipLiveNessRepository.liveNessState.skipLiveNess.value = true
        }
    }

    /**
     * The view type is read once, before the asynchronous metadata fetch. The result reaches the
     * callback only from inside the fetchMetaData completion block.
     */
    fun verifyDocument(
        latitude: Double,
        longitude: Double,
        callback: VerificationCallback
    ) {
        val type = SdkConfig.viewType.value
        skipLiveNessRepository.fetchMetaData(viewModelScope, latitude, longitude) { metaData: MetaDataModel ->
            val container = AppContainer.livenessState.container()

            // When the Oman ID flag condition holds, the scan, NFC and liveness sections are all
            // left empty. Otherwise OCR and MRZ must both be enabled for scan data to be built.
            val scan = if (SdkConfig.isMala2aaCheckEnabled && SdkConfig.viewType == DocumentType.OMAN_ID && container.omanIdFlag) {
                Scan()
            } else if (SdkConfig.isOcrEnabled) {
                if (SdkConfig.isMrzEnabled) {
                    (if (SdkConfig.isOcrEnabled || SdkConfig.isMrzEnabled || container.skipScan) {
                        // A skipped scan gives an empty scan built from an empty list, unless the
                        // type is 4. For example, type 2 with a null surname and given names "A"
                        // becomes a list holding only "A". If every field is null, takeIf returns
                        // null and the elvis falls back to Scan().
                        if (container.skipScan && type != 4) {
                            SkipLiveNessRepository.toScan(emptyList())
                        } else {
                            when (type) {
                                1, 3, 5, 7 -> listOfNotNull(
                                    container.surname,
                                    container.givenNames,
                                    container.documentNumber
                                ).takeIf { it.isNotEmpty() }
                                2 -> listOfNotNull(
                                    container.surname,
                                    container.givenNames
                                ).takeIf { it.isNotEmpty() }
                                // Type 4 takes its fields only when the scan was OCR-only;
                                // otherwise it produces null, and the section ends as Scan().
                                4 -> if(container.ocrOnlyScan) listOfNotNull(
                                    container.surname,
                                    container.givenNames,
                                    container.documentNumber
                                ).takeIf { it.isNotEmpty() } else null
                                else -> null
                            }?.let { SkipLiveNessRepository.toScan(it) }
                        }
                    } else null) ?: Scan()
                } else {
                    Scan()
                }
            } else Scan()

            // NFC data is built only when scanning is enabled in the config and the current device
            // snapshot does not report NFC as blocked.
            val isNfcBlocked = DeviceState.instance.snapshot().nfcBlocked
            val isNfcEnabled = SdkConfig.isNfcScanningEnabled && !isNfcBlocked
            val nfc = if (SdkConfig.isMala2aaCheckEnabled && SdkConfig.viewType == DocumentType.OMAN_ID && container.omanIdFlag) {
                NFC()
            } else if (isNfcEnabled) {
                // Populate nfc if enabled
                when (type) {
                    // A null read from the repository becomes an empty NFC.
                    1 -> skipLiveNessRepository.readNfc() ?: NFC()
                    // Reads from the current NFC session. Any exception, including get(0) on an
                    // empty address or birthplace list, is caught and yields an empty NFC. A null
                    // optional field becomes an empty string.
                    2 ->  try {
                        val nfcDocument = NfcSession.getInstance().getCurrent()
                        val mrz = nfcDocument.getMrz()
                        val personalDetails = nfcDocument.getPersonDetails()
                        val issuance = nfcDocument.getIssuance()
                        val holder = nfcDocument.getHolder()
                        NFC(
                            dateOfBirth = mrz.birthDate,
                            nameOnCard = holder.displayName,
                            nationality = mrz.nationality,
                            cardNumber = mrz.serialNumber,
                            issuingAuthority = mrz.issuerAuthority,
                            idExpiry = mrz.expiryDate,
                            gender = mrz.gender,
                            placeOfBirth = personalDetails.placeOfBirth?.get(0)
                                ?: "",
                            homeAddress = personalDetails.permanentAddress?.get(0)
                                ?: "",
                            telephone = personalDetails.telephone
                                ?: "",
                            father = personalDetails.nameOfHolder
                                ?: "",
                            country = mrz.documentCode ?: "",
                            dateOfIssue = issuance.dateOfIssue,
                            permanentAddress = personalDetails.permanentAddress?.get(0)
                                ?: ""
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        NFC()
                    }
                    else -> NFC()
                }
            } else NFC()

            // This value is set only by setProcessing(true). If it is null or false, the Liveness
            // section stays empty even when liveness features are enabled.
            val isLiveNessRequested = skipNfcLiveNessLiveData.liveNessRequested.value
            val liveness = if (SdkConfig.isMala2aaCheckEnabled && SdkConfig.viewType == DocumentType.OMAN_ID && container.omanIdFlag) {
                Liveness()
            } else if (SdkConfig.isFaceMatchingEnabled || SdkConfig.isPassiveLiveNessEnabled || SdkConfig.isActiveLiveNessEnabled) {
                if (isLiveNessRequested != true) Liveness()  // If not requested, skip
                else if (SdkConfig.isActiveLiveNessEnabled && SdkConfig.isPassiveLiveNessEnabled) {
                    Liveness(passiveLiveness = true, activeLiveness = true)
                } else if (SdkConfig.isActiveLiveNessEnabled) {
                    Liveness(activeLiveness = true)
                } else if (SdkConfig.isPassiveLiveNessEnabled) {
                    Liveness(passiveLiveness = true)
                } else Liveness()

            } else Liveness()

            // The barcode type and value are copied from the container without any check.
            val mainData = MainData(
                scan = scan,
                nfc = nfc,
                liveness = liveness,
                barcode = Barcode(container.barcodeType, container.barcodeValue)
            )

            // Map the artifact paths
            val artifacts = Artifacts(
                backsideImage = container.artifactPaths[ArtifactType.BACKSIDE_IMAGE] ?: "",
                frontsideImage = container.artifactPaths[ArtifactType.FRONTSIDE_IMAGE] ?: "",
                ocrFaceImage = container.artifactPaths[ArtifactType.OCR_FACE_IMAGE] ?: "",
                nfcImage = container.artifactPaths[ArtifactType.NFC_IMAGE] ?: "",
                activeLivenessImage = container.artifactPaths[ArtifactType.ACTIVE_LIVENESS_IMAGE] ?: "",
                passiveLivenessImage = container.artifactPaths[ArtifactType.PASSIVE_LIVENESS_IMAGE] ?: ""
            )

            val error = container.hasError()
            val errorMessages = ArrayList<String>()
            // Only the first retry limit reached is recorded, in this order: OCR, NFC, passive,
            // then active. For example, if both the NFC and active limits are reached, the list
            // holds just NFC_MAX_RETRIES.
            if (container.ocrMaxRetriesReached) errorMessages.add("OCR_MAX_RETRIES") else if (container.nfcMaxRetriesReached) errorMessages.add(
                "NFC_MAX_RETRIES"
            )
            else if (container.passiveLivenessMaxRetriesReached) errorMessages.add("PASSIVE_LIVENESS_MAX_RETRIES")
            else if (container.activeLivenessMaxRetriesReached) errorMessages.add("ACTIVE_LIVENESS_MAX_RETRIES")

            // This is added only when the container reports an error and no retry limit was
            // recorded, so the list never holds both kinds of code.
            if (errorMessages.isEmpty() && error) {
                errorMessages.add("GENERAL_ERROR")
            }

            // True when any retry limit was reached or the container holds an error. The result is
            // then 2 with comma-joined codes; otherwise it is 1 with a null message.
            val isFailed =
                container.ocrMaxRetriesReached || container.nfcMaxRetriesReached || container.activeLivenessMaxRetriesReached || container.passiveLivenessMaxRetriesReached || error
            val result = DocumentVerification(
                metaData = metaData,
                type = type,
                mainData = mainData,
                artifacts = artifacts,
                verificationResult = if (isFailed) 2 else 1,
                errorMessage = if (isFailed) errorMessages.joinToString(",") else null
            )

            // The callback receives the result whether it succeeded or failed, and it decides what
            // to do with it.
            callback.onVerificationResult(result)
        }


    }


    /**
     * Removes the forever observer so that scanResults does not keep calling into this cleared
     * view model. It also resets the shared skip state so the next session starts without flags
     * left over from this one.
     */
    override fun onCleared() {
        super.onCleared()
        scanResultObserver?.let(scanDocumentViewModel.scanResults::removeObserver)
        scanResultObserver = null
        skipNfcLiveNessLiveData.reset()
    }
}
