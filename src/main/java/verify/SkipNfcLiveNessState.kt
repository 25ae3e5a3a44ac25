package verify

import androidx.lifecycle.MutableLiveData

/**
 * The state of the step that follows the card scan when NFC is skipped.
 */
class SkipNfcLiveNessState {
    val processing = MutableLiveData<Boolean>()
    val nfcSkipped = MutableLiveData<Boolean>()
    val liveNessRequested = MutableLiveData<Boolean>()

    fun reset() {
        processing.value = false
        nfcSkipped.value = false
        liveNessRequested.value = false
    }
}
