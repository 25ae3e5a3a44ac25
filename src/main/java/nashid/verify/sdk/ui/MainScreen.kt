/*
 * Starts the SDK flow by requesting permissions as soon as the activity is created and handing the
 * outcome to PermissionResultHandler. PermissionResultContent then renders either a navigation
 * host whose one "scan" destination is drawn by MainNavComposable, or a text naming the denied
 * permissions.
 */
package nashid.verify.sdk.ui

import android.os.Bundle
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.fragment.app.FragmentActivity
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.cardreader.AppGlobals
import app.liveness.MainNavComposable
import app.liveness.PermissionResultHandler

/**
 * The SDK's start: asks for its permissions, then shows the scan flow or the denied permissions.
 */
class MainScreen : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Permissions are requested on every creation, before any content is set.
        AppGlobals.requestPermissions(this, PermissionResultHandler(this))
    }

    @Composable
    fun PermissionResultContent(allGranted: Boolean, deniedList: List<String>) {
        if (allGranted) {
            val navController = rememberNavController()
            // A single "scan" destination, which is also the start destination.
            NavHost(navController, startDestination = "scan") {
                // MainNavComposable is built with this activity and the controller, then invoked
                // with the destination's content scope and its back-stack entry.
                composable("scan") { entry -> MainNavComposable(this@MainScreen, navController).invoke(this, entry) }
            }
        } else {
            // Denied names are comma-joined, for example "Permissions denied:
            // android.permission.CAMERA".
            BasicText("Permissions denied: ${deniedList.joinToString()}")
        }
    }
}
