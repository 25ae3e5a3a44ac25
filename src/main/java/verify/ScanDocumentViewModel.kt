package verify

import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import nashid.verify.sdk.model.ScanDocumentResult
import nashid.verify.sdk.ui.SkipNfcLiveNessActivity
import session.AppContainer

/**
 * Carries what the document scanner reports, and ends the card scan by going on to the liveness
 * step.
 */
class ScanDocumentViewModel : ViewModel() {
    val scanResults = MutableLiveData<ScanDocumentResult>()
    val state = ScanState()

    class ScanState {
        val loading = MutableLiveData(true)
    }

    fun onScanComplete(context: Context) {
        state.loading.value = false
        context.startActivity(Intent(context, SkipNfcLiveNessActivity::class.java))
    }

    /** The OCR retry limit is reached: the verification goes on without a scan and says so. */
    fun onRetry(context: Context) {
        AppContainer.livenessState.container().ocrMaxRetriesReached = true
        onScanComplete(context)
    }
}
