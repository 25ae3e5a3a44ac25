package nashid.verify.sdk.model

/**
 * The document being verified; value is the type number that the verification carries.
 */
enum class DocumentType(val value: Int) {
    OMAN_ID(1),
    PASSPORT(2),
    UAE_ID(3),
    DRIVING_LICENSE(4),
    BAHRAIN_ID(5),
    GCC_ID(7)
}
