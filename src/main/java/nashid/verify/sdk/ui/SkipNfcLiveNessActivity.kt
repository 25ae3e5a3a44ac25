/*
 * Runs the step after the card scan when NFC is skipped. On creation it asks for the current
 * location and observes two flags from the ScanViewModel. A liveness request launches
 * LivenessUploadTask, and a skip signal starts verification with the best location known. When the
 * skip signal arrives while the location lookup is still pending, verification waits for the
 * location callback. The liveness images are decoded from AppContainer and scaled. processImage
 * and the matching on…Processed call tag each scaled bitmap with its artifact type. uploadImage
 * then writes it to a JPEG file and posts its path as a FileKeyResult.
 */
package nashid.verify.sdk.ui

import android.Manifest
import android.animation.ValueAnimator
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.CancellationSignal
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.lifecycleScope
import app.core.LocationCallback
import app.liveness.AddressLocationListener
import app.liveness.LivenessUploadTask
import app.liveness.LocationAnimatorListener
import app.liveness.Logger
import app.liveness.ScanViewModelInitializer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nashid.verify.sdk.model.ScanDocumentResult
import session.AppContainer
import session.ArtifactType
import verify.ScanViewModel

/**
 * The step after the card scan when NFC is skipped: locates the device, uploads the liveness
 * images when liveness is requested, and submits the verification.
 */
class SkipNfcLiveNessActivity : ComponentActivity() {
    /**
     * Created on the first .value, which happens in onCreate after super.onCreate.
     */
    val scanViewModel: Lazy<ScanViewModel> = lazy(ScanViewModelInitializer(this))
    val logger = Logger("SkipNfcLiveNessActivity")
    /**
     * Latitude, longitude and address from the last resolved lookup, or null before any lookup
     * finishes.
     */
    @Volatile
    var lastLocation: Triple<Double, Double, String>? = null
    /**
     * True only while getCurrentLocation is pending; a missing permission never sets it.
     */
    @Volatile
    var isLocationRequestInProgress = false
    /**
     * Set when the skip signal came before the location; startVerification clears it, so at most
     * one deferred start happens.
     */
    private var verifyWhenLocated = false
    private lateinit var statusView: TextView
    private lateinit var imageView: ImageView
    private var processedImage: Bitmap? = null
    /**
     * Bitmap does not override equals, so this map is keyed by the exact bitmap object, and
     * entries are never removed.
     */
    private val processedTypes = mutableMapOf<Bitmap, ArtifactType>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        statusView = TextView(this).apply { text = "Verifying..." }
        imageView = ImageView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(statusView)
            addView(imageView)
        })
        // The location is requested before the observers are attached. Without permission the
        // callback runs at once, so lastLocation is already (0.0, 0.0, "") when the skip signal is
        // first seen.
        requestLocation { address, lat, lng ->
            lastLocation = Triple(lat, lng, address)
            if (verifyWhenLocated) startVerification(Triple(lat, lng, address))
        }
        val viewModel = scanViewModel.value
        viewModel.skipNfcLiveNessLiveData.liveNessRequested.observe(this) { requested ->
            if (requested == true) lifecycleScope.launch { LivenessUploadTask(this@SkipNfcLiveNessActivity).run(this) }
        }
        viewModel.skipLiveNessRepository.liveNessState.skipLiveNess.observe(this) { skip ->
            if (skip != true) return@observe
            val location = lastLocation
            // For example, if the skip signal arrives while GPS is still pending, verification is
            // deferred until the location callback starts it. Otherwise it starts now, with the
            // stored location or with zeros and an empty address.
            if (location == null && isLocationRequestInProgress) verifyWhenLocated = true
            else startVerification(location ?: Triple(0.0, 0.0, ""))
        }
        viewModel.setProcessing(true)
    }

    /** Resolves the current location and its address; 0.0, 0.0 and "" when there is none. */
    private fun requestLocation(callback: LocationCallback) {
        // Without fine-location permission the callback runs synchronously with empty values, so
        // callers never wait.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            callback.onLocationResolved("", 0.0, 0.0)
            return
        }
        isLocationRequestInProgress = true
        // The !! throws if the device gives no LocationManager.
        val manager = getSystemService(LocationManager::class.java)!!
        // Only the GPS provider is used, with no cancellation signal. The result arrives on the
        // main executor, so the flag and the callback change on the main thread. A null location
        // resolves to zeros and "".
        LocationManagerCompat.getCurrentLocation(manager, LocationManager.GPS_PROVIDER, null as CancellationSignal?, mainExecutor) { location: Location? ->
            isLocationRequestInProgress = false
            callback.onLocationResolved(location?.let(::addressOf) ?: "", location?.latitude ?: 0.0, location?.longitude ?: 0.0)
        }
    }

    @Suppress("DEPRECATION")
    private fun addressOf(location: Location): String = try {
        Geocoder(this).getFromLocation(location.latitude, location.longitude, 1)
            ?.firstOrNull()?.getAddressLine(0) ?: ""
    } catch (e: Exception) {
        logger.log("No address for the location: $e")
        ""
    }

    fun captureActiveImage(): Bitmap = decode(AppContainer.getInstance().activeLivenessImage)

    fun capturePassiveImage(): Bitmap = decode(AppContainer.getInstance().passiveLivenessImage)

    /**
     * Throws IllegalArgumentException when the stored bytes are null, or when BitmapFactory
     * returns null for undecodable data.
     */
    private fun decode(image: ByteArray?): Bitmap = image?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        ?: throw IllegalArgumentException("The liveness image cannot be decoded")

    /** Scales the image down to at most MAX_IMAGE_SIZE pixels on its longer side. */
    fun processImage(bitmap: Bitmap): Bitmap {
        // For example, 1280×960 gives a scale of 640/1280 = 0.5 and a 640×480 result. 500×300
        // gives 1.28, so the same bitmap comes back unscaled. Scaled sizes are truncated by toInt.
        val scale = MAX_IMAGE_SIZE.toFloat() / maxOf(bitmap.width, bitmap.height)
        val processed = if (scale >= 1f) bitmap
        else Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        // Kept so that the next on…Processed call knows which bitmap to tag and show.
        processedImage = processed
        return processed
    }

    fun onActiveImageProcessed() = showProcessed(ArtifactType.ACTIVE_LIVENESS_IMAGE)

    fun onPassiveImageProcessed() = showProcessed(ArtifactType.PASSIVE_LIVENESS_IMAGE)

    private fun showProcessed(type: ArtifactType) {
        // Does nothing until processImage has run at least once. Otherwise it tags the most
        // recently processed bitmap, so processImage must come right before the matching call.
        val image = processedImage ?: return
        processedTypes[image] = type
        imageView.setImageBitmap(image)
    }

    /** Writes the image file and reports its path as the artifact of its liveness kind. */
    suspend fun uploadImage(bitmap: Bitmap) {
        // getValue throws NoSuchElementException unless this exact bitmap was tagged by
        // showProcessed.
        val type = processedTypes.getValue(bitmap)
        // Named after the type, for example ACTIVE_LIVENESS_IMAGE becomes
        // active_liveness_image.jpg in filesDir. A later image of the same type overwrites it.
        val file = File(filesDir, "${type.name.lowercase()}.jpg")
        // The JPEG encode and write, at quality 90, run on the IO dispatcher and do not block the
        // caller's thread.
        withContext(Dispatchers.IO) {
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // LiveData's value setter must run on the main thread, so the calling coroutine has to
        // resume there after the write.
        scanViewModel.value.scanDocumentViewModel.scanResults.value = ScanDocumentResult.FileKeyResult(file.path, type)
    }

    fun startVerification(location: Triple<Double, Double, String>) {
        // Cleared first, so a location callback that arrives later cannot start a second
        // verification.
        verifyWhenLocated = false
        statusView.text = "Verifying at ${location.third}"
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 300L
            // Only the coordinates go to the listener; the address is used just in the status
            // text.
            addListener(LocationAnimatorListener(this@SkipNfcLiveNessActivity, location.first, location.second))
            start()
        }
    }

    fun showVerificationFailure() {
        statusView.text = "Verification failed"
        // Each failure starts a new location lookup, and AddressLocationListener handles its
        // result.
        requestLocation(AddressLocationListener(this))
    }

    companion object {
        /**
         * Upper bound, in pixels, for the longer side of a processed liveness image.
         */
        const val MAX_IMAGE_SIZE = 640
    }
}
