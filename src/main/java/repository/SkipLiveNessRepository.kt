package repository

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.cardreader.DeviceIdProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nashid.verify.sdk.model.MetaDataModel
import nashid.verify.sdk.model.NFC
import nashid.verify.sdk.model.Scan
import session.AppContainer

class SkipLiveNessRepository(private val context: Context) {
    val liveNessState = LiveNessState()

    class LiveNessState {
        val skipLiveNess = MutableLiveData<Boolean>()
    }

    /** Gives the verification's metadata: this device's id and the coordinates. */
    fun fetchMetaData(
        scope: CoroutineScope,
        latitude: Double,
        longitude: Double,
        callback: (MetaDataModel) -> Unit
    ) {
        scope.launch {
            callback(MetaDataModel(DeviceIdProvider.getDeviceId(context), latitude, longitude))
        }
    }

    /** The ID card's chip data that the NFC step left, or null. */
    fun readNfc(): NFC? = AppContainer.livenessState.container().nfc

    companion object {
        fun toScan(values: List<String>) = Scan(values)
    }
}
