/*
 * Robolectric tests that start SkipNfcLiveNessActivity and check the verification it passes to the
 * callback set on VerifySDKManager. setUp resets the shared session, turns on both liveness modes,
 * stores whatever the callback receives in result, and gives the app a GPS fix. Each test builds
 * the activity, polls with idleUntil until result is set, then checks the result code, the
 * liveness flags, the artifact files or the shown status, and the coordinates.
 */
package nashid.verify.sdk.ui

import android.Manifest
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import nashid.verify.sdk.VerifySDKManager
import nashid.verify.sdk.model.DocumentVerification
import nashid.verify.sdk.model.Liveness
import nashid.verify.sdk.utils.SdkConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import session.AppContainer
import session.idleUntil
import session.resetSession
import verify.VerificationCallback

@RunWith(RobolectricTestRunner::class)
class SkipNfcLiveNessActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Stays null until the activity submits; idleUntil polls on it, and the later result!! throws
     * if it never arrives.
     */
    private var result: DocumentVerification? = null

    @Before
    fun setUp() {
        // Must run first: resetSession turns both liveness flags off and clears the callback, so
        // the lines after it override that.
        resetSession()
        SdkConfig.isActiveLiveNessEnabled = true
        SdkConfig.isPassiveLiveNessEnabled = true
        VerifySDKManager.getInstance().verificationCallback = VerificationCallback { result = it }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Every test checks these coordinates, 23.58 and 58.38, in the submitted metadata to
        // within 1e-9, including the failure case.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 23.58; longitude = 58.38; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /**
     * Each call encodes an 800x600 bitmap filled with one colour as a PNG; the quality value of
     * 100 has no effect for PNG.
     */
    private fun image(color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test
    fun livenessImagesAreWrittenAndTheVerificationSubmitted() {
        // Opaque blue and opaque green, so the active and passive images are different byte
        // arrays.
        AppContainer.getInstance().activeLivenessImage = image(0xFF0000FF.toInt())
        AppContainer.getInstance().passiveLivenessImage = image(0xFF00FF00.toInt())
        Robolectric.buildActivity(SkipNfcLiveNessActivity::class.java).setup()
        // idleUntil gives up after 200 rounds without failing the test; the result!! on the next
        // line then turns a missing callback into a failure.
        idleUntil { result != null }
        val verification = result!!
        assertEquals(1, verification.verificationResult)
        assertEquals(Liveness(passiveLiveness = true, activeLiveness = true), verification.mainData.liveness)
        val paths = listOf(verification.artifacts.activeLivenessImage, verification.artifacts.passiveLivenessImage)
        // The two image paths must differ and both files must be non-empty; the message shows the
        // paths if the check fails.
        assertTrue(paths.toString(), paths.distinct().size == 2 && paths.all { File(it).length() > 0 })
        assertEquals(23.58, verification.metaData.latitude, 1e-9)
        assertEquals(58.38, verification.metaData.longitude, 1e-9)
    }

    @Test
    fun skippedLivenessSubmitsTheVerificationAtOnce() {
        // Both modes off overrides setUp, so no images are needed and the activity submits a
        // success at once with empty liveness.
        SdkConfig.isActiveLiveNessEnabled = false
        SdkConfig.isPassiveLiveNessEnabled = false
        Robolectric.buildActivity(SkipNfcLiveNessActivity::class.java).setup()
        idleUntil { result != null }
        assertEquals(1 to Liveness(), result!!.verificationResult to result!!.mainData.liveness)
        assertEquals(58.38, result!!.metaData.longitude, 1e-9)
    }

    @Test
    fun missingImagesShowTheFailureAndSendTheFailedVerification() {
        // setUp enables both liveness modes, but resetSession cleared both images, which drives
        // the activity to its failure path.
        val activity = Robolectric.buildActivity(SkipNfcLiveNessActivity::class.java).setup().get()
        idleUntil { result != null }
        // Depends on the layout: the status TextView must be the first child of the first view
        // under the content root.
        val status = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
        assertEquals("Verification failed", (status as TextView).text.toString())
        assertEquals(2, result!!.verificationResult)
        assertEquals("GENERAL_ERROR", result!!.errorMessage)
        assertEquals(23.58, result!!.metaData.latitude, 1e-9)
    }
}
