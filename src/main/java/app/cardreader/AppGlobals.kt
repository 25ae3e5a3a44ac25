/*
 * Asks the user for camera, fine location and phone state permissions through PermissionX and
 * passes the outcome to a PermissionCallback. The library drives the flow. For denied permissions
 * it calls the explain or forward-to-settings handler, and each handler shows a dialog for the
 * denied list. Once the request settles, the final granted and denied lists reach the caller
 * through notifyResult.
 */
package app.cardreader

import android.Manifest
import androidx.fragment.app.FragmentActivity
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.request.ExplainScope
import com.permissionx.guolindev.request.ForwardScope

object AppGlobals {

    /**
     * Requests camera, location and phone state permissions
     */
    fun requestPermissions(activity: FragmentActivity, callback: PermissionCallback) {
        PermissionX.init(activity)
            .permissions(
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE
            )
            .onExplainRequestReason { scope, deniedList ->
                showExplainDialog(scope, deniedList)
            }
            .onForwardToSettings { scope, deniedList ->
                showForwardDialog(scope, deniedList)
            }
            .request { allGranted, grantedList, deniedList ->
                notifyResult(callback, allGranted, grantedList, deniedList)
            }
    }

    private fun showExplainDialog(scope: ExplainScope, deniedList: List<String>) {
        // Used while the denied permissions can still be asked for again. Accepting this dialog
        // makes PermissionX request the denied list again.
        scope.showRequestReasonDialog(
            deniedList,
            "Core fundamental are based on these permissions",
            "OK",
            "Cancel"
        )
    }

    private fun showForwardDialog(scope: ForwardScope, deniedList: List<String>) {
        // Used once the system will no longer prompt for these permissions. Accepting sends the
        // user to the app's settings page to grant them by hand.
        scope.showForwardToSettingsDialog(
            deniedList,
            "You need to allow necessary permissions in Settings manually",
            "OK",
            "Cancel"
        )
    }

    private fun notifyResult(
        callback: PermissionCallback,
        allGranted: Boolean,
        grantedList: List<String>,
        deniedList: List<String>
    ) {
        // The library's three results are passed on unchanged, and nothing is kept here.
        callback.onResult(allGranted, grantedList, deniedList)
    }
}
