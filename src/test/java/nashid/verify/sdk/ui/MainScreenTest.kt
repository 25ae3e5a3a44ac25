/*
 * Robolectric tests for MainScreen's permission flow, driven through PermissionX's dialogs.
 * composedNodes finds every Compose root in the window and gathers its merged semantics nodes, so
 * the tests can read texts and click. Granting all three permissions must show a "Scan document"
 * button that opens the card scan. Denying every permission from the last request leads to one of
 * two dialogs: a rationale dialog whose cancel button brings up the denied list, or a dialog
 * pointing to Settings.
 */
package nashid.verify.sdk.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.content.pm.PermissionGroupInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.cardreader.ScanScreen
import com.permissionx.guolindev.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The composed nodes on an activity's screen, with their texts. */
fun composedNodes(activity: Activity): List<SemanticsNode> {
    // Idles the main looper first, so pending composition and dialog work has run before the tree
    // is read.
    shadowOf(Looper.getMainLooper()).idle()
    // Depth-first walk returning each view followed by all its descendants.
    fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group ->
        (0 until group.childCount).flatMap { views(group.getChildAt(it)) }
    } ?: emptyList())
    // Only Compose host views implement RootForTest; their merged nodes carry the texts and click
    // actions.
    return views(activity.window.decorView).filterIsInstance<RootForTest>()
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
}

/**
 * A node's texts comma-joined, or "" when it has none.
 */
fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString() ?: ""

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These three belong to the camera, location and phone permission groups registered below.
     */
    private val permissions = arrayOf(
        Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE
    )

    @Before
    fun addPermissionGroups() {
        for (group in listOf("CAMERA", "LOCATION", "PHONE")) {
            shadowOf(app.packageManager).addPermissionGroupInfo(PermissionGroupInfo().apply {
                name = "android.permission-group.$group"
                labelRes = android.R.string.ok
                icon = android.R.drawable.ic_menu_camera
            })
        }
    }

    @Test
    fun grantedShowsScanScreenWhoseButtonOpensCardScan() {
        // Granting before setup lets the permission request succeed on its own.
        shadowOf(app).grantPermissions(*permissions)
        val screen = Robolectric.buildActivity(MainScreen::class.java).setup().get()
        val nodes = composedNodes(screen)
        // Prints the non-empty texts on screen, which helps when the single() lookup below fails.
        println("MainScreen shows: " + nodes.map { it.text() }.filter { it.isNotEmpty() })
        // single() fails when the button text is missing or shown more than once.
        val button = nodes.single { it.text() == "Scan document" }
        // Runs the same click action that a tap on the button would run.
        button.config[SemanticsActions.OnClick].action!!.invoke()
        assertEquals(ScanScreen::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    /** Denies every permission the screen asked for, and returns the dialog PermissionX shows. */
    private fun denyAll(screen: MainScreen): android.app.Dialog {
        // The request that MainScreen's onCreate made through PermissionX.
        val request = shadowOf(screen).lastRequestedPermission
        // Feeds back the request code and names with every result set to PERMISSION_DENIED.
        screen.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        )
        // Lets the dialog that follows the denial be shown before it is fetched.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun deniedWithRationaleExplainsThenCancelShowsDeniedList() {
        // With rationale flagged for every permission, the denial is treated as one that can still
        // be explained.
        permissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        val screen = Robolectric.buildActivity(MainScreen::class.java).setup().get()
        val dialog = denyAll(screen)
        assertEquals(
            "Core fundamental are based on these permissions",
            dialog.findViewById<TextView>(R.id.messageText)!!.text.toString()
        )
        // Cancelling the rationale dialog is expected to end the request with the permissions
        // denied.
        dialog.findViewById<View>(R.id.negativeBtn)!!.performClick()
        val texts = composedNodes(screen).map { it.text() }
        // Expects the denied-list text from PermissionResultContent, naming the camera permission.
        assertTrue(texts.toString(), texts.any { it.startsWith("Permissions denied") && Manifest.permission.CAMERA in it })
    }

    @Test
    fun permanentlyDeniedShowsSettingsDialog() {
        // No rationale flag is set here, and the test expects the dialog that sends the user to
        // Settings.
        val screen = Robolectric.buildActivity(MainScreen::class.java).setup().get()
        val dialog = denyAll(screen)
        assertEquals(
            "You need to allow necessary permissions in Settings manually",
            dialog.findViewById<TextView>(R.id.messageText)!!.text.toString()
        )
    }
}
