package nashid.verify.sdk.model

/**
 * The finished verification that the SDK hands to the app that uses it. verificationResult is 1
 * when verified and 2 when failed, with comma-joined error codes.
 */
data class DocumentVerification(
    val metaData: MetaDataModel,
    val type: Int,
    val mainData: MainData,
    val artifacts: Artifacts,
    val verificationResult: Int,
    val errorMessage: String?
)

data class MetaDataModel(val deviceId: String, val latitude: Double, val longitude: Double)

data class MainData(val scan: Scan, val nfc: NFC, val liveness: Liveness, val barcode: Barcode)

/** The fields read from the scanned document, in the order the scan reports them. */
data class Scan(val values: List<String> = emptyList())

/** The data read from the document's chip; a field that was not read is "". */
data class NFC(
    val dateOfBirth: String = "",
    val nameOnCard: String = "",
    val nationality: String = "",
    val cardNumber: String = "",
    val issuingAuthority: String = "",
    val idExpiry: String = "",
    val gender: String = "",
    val placeOfBirth: String = "",
    val homeAddress: String = "",
    val telephone: String = "",
    val father: String = "",
    val country: String = "",
    val dateOfIssue: String = "",
    val permanentAddress: String = ""
)

data class Liveness(val passiveLiveness: Boolean = false, val activeLiveness: Boolean = false)

data class Barcode(val barcodeType: String?, val barcodeValue: String?)

/** The paths of the image files the SDK wrote; "" where an image is missing. */
data class Artifacts(
    val backsideImage: String,
    val frontsideImage: String,
    val ocrFaceImage: String,
    val nfcImage: String,
    val activeLivenessImage: String,
    val passiveLivenessImage: String
)
