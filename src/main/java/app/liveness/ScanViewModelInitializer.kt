/*
 * Builds the ScanViewModel for one screen through a ViewModelProvider tied to that screen, so the
 * screen's ViewModel store keeps it and clears it with the screen. Its ScanDocumentViewModel comes
 * from the same screen's default provider.
 */
package app.liveness

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import repository.SkipLiveNessRepository
import verify.ScanDocumentViewModel
import verify.ScanViewModel
import verify.SkipNfcLiveNessState

/**
 * Gives the screen's ScanViewModel, made once per screen and cleared with it.
 */
class ScanViewModelInitializer(private val screen: ComponentActivity) : () -> ScanViewModel {
    override fun invoke(): ScanViewModel {
        val provider = ViewModelProvider(screen, viewModelFactory {
            initializer {
                ScanViewModel(
                    SkipNfcLiveNessState(),
                    SkipLiveNessRepository(screen.application),
                    screen.application,
                    ViewModelProvider(screen)[ScanDocumentViewModel::class.java]
                )
            }
        })
        // The factory runs only when the store holds no ScanViewModel yet; later calls return the
        // stored one.
        return provider[ScanViewModel::class.java]
    }
}
