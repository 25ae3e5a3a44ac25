package nashid.verify.sdk.utils

import nashid.verify.sdk.model.DocumentType

/**
 * The SDK's settings, set by the app that uses it before the flow starts.
 */
object SdkConfig {
    var viewType = DocumentType.OMAN_ID
    var isOcrEnabled = true
    var isMrzEnabled = true
    var isNfcScanningEnabled = true
    var isFaceMatchingEnabled = false
    var isActiveLiveNessEnabled = false
    var isPassiveLiveNessEnabled = false
    var isMala2aaCheckEnabled = false
}
