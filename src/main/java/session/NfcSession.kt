/*
 * Keeps the document read from a passport's chip in one process-wide NfcSession. The NFC step
 * stores it with setCurrent, and readers use getCurrent, which fails loudly instead of returning
 * null. NfcDocument groups the read data into machine-readable zone, personal details, issuance
 * and holder parts, each exposed through a getter.
 */
package session

/**
 * Holds the document read from a passport's chip by the NFC step.
 */
class NfcSession private constructor() {
    /**
     * Null until the NFC step stores a document.
     */
    private var current: NfcDocument? = null

    /** Throws when no chip was read. */
    fun getCurrent(): NfcDocument = current ?: throw IllegalStateException("No NFC document was read")

    /**
     * Passing null clears the stored document, after which getCurrent throws again.
     */
    fun setCurrent(document: NfcDocument?) {
        current = document
    }

    companion object {
        /**
         * The constructor is private, so this is the only NfcSession.
         */
        private val instance = NfcSession()

        fun getInstance() = instance
    }
}

/**
 * The four parts are fixed at construction and reachable only through the getters below.
 */
class NfcDocument(
    private val mrz: Mrz,
    private val personDetails: PersonDetails,
    private val issuance: Issuance,
    private val holder: Holder
) {
    fun getMrz() = mrz
    fun getPersonDetails() = personDetails
    fun getIssuance() = issuance
    fun getHolder() = holder
}

/**
 * Of these fields, only documentCode may be null.
 */
data class Mrz(
    val documentCode: String?,
    val issuerAuthority: String,
    val nationality: String,
    val serialNumber: String,
    val birthDate: String,
    val gender: String,
    val expiryDate: String
)

data class PersonDetails(
    val nameOfHolder: String? = null,
    val placeOfBirth: List<String>? = null,
    val permanentAddress: List<String>? = null,
    val telephone: String? = null
)

data class Issuance(val dateOfIssue: String)

data class Holder(val displayName: String)
