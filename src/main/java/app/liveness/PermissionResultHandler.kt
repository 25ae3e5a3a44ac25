/*
 * Handles a permission request result by replacing the screen's content with
 * PermissionResultContent, passing whether every permission was granted and which ones were
 * denied.
 */
package app.liveness

import androidx.activity.compose.setContent
import app.cardreader.PermissionCallback
import nashid.verify.sdk.ui.MainScreen

class PermissionResultHandler(private val screen: MainScreen): PermissionCallback {

    override fun onResult(
        allGranted: Boolean,
        grantedList: List<String>,
        deniedList: List<String>
    ) {
        screen.setContent {
            screen.PermissionResultContent(allGranted, deniedList)
        }
    }
}
