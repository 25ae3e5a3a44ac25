/*
 * Robolectric tests for the card-reader helpers. They cover header and label detection in card
 * text, MRZ and name clean-up, 1D barcode decoding and dp/sp conversion. They also cover device-id
 * fallbacks, locale saving and the shared instance. Each test runs after resetSession, because
 * formatMrz is expected to behave differently once documentValid is set. The barcode helper draws
 * real ZXing codes onto a white bitmap for the decoder to read.
 */
package app.cardreader

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.Settings
import android.telephony.TelephonyManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import session.AppContainer
import session.resetSession

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test, so session flags such as documentValid start fresh.
     */
    @Before
    fun reset() = resetSession()

    @Test
    fun cardTextChecks() {
        // Header matching ignores case; an empty string and another country's header do not match.
        assertTrue(CardReaderHelper.isOmanHeaderIgnoreCase("royal oman police d.g. of civil status"))
        assertFalse(CardReaderHelper.isOmanHeaderIgnoreCase("KINGDOM OF BAHRAIN"))
        assertFalse(CardReaderHelper.isOmanHeaderIgnoreCase(""))
        // An English label and an Arabic label both count as field labels, while a plain name line
        // does not.
        assertTrue(CardReaderHelper.containsFieldLabel("Date of Birth 01/01/1990"))
        assertTrue(CardReaderHelper.containsFieldLabel("فصيلة الدم O+"))
        assertFalse(CardReaderHelper.containsFieldLabel("NAME SAID"))
        assertTrue(CardReaderHelper.containsUaeLabel("united arab emirates uae"))
        assertFalse(CardReaderHelper.containsUaeLabel("SULTANATE OF OMAN"))
    }

    @Test
    fun formatMrzSwapsLettersAndDigitsPerGroup() {
        // While documentValid is unset, the test expects the 21-character input to become 30
        // characters with letters and digits swapped per group, and the 15-character input to
        // become empty.
        assertEquals("8001012S3101010ZNO" + "<".repeat(11) + "6", CardReaderHelper.formatMrz("B0O1OIZ53T0IOIO2N0XX6"))
        assertEquals("", CardReaderHelper.formatMrz("B0O1OIZ5300IOIO"))
        // From here on, documentValid is true.
        AppContainer.livenessState.state().documentValid = true
        // A 19-character input is expected to come back unchanged.
        assertEquals("ABC1234567890123456", CardReaderHelper.formatMrz("ABC1234567890123456"))
        // Expects a 29-character line to come back as 30 characters, one '<' longer, with the
        // letter/digit swaps.
        assertEquals("1D0MN" + "<".repeat(25), CardReaderHelper.formatMrz("IDOMN" + "<".repeat(24)))
        // Expects outer spaces trimmed and digits inside the name read as letters.
        assertEquals("SAID BOSS", CardReaderHelper.normalizeName(" 5AID B055 "))
    }

    private fun barcode(format: BarcodeFormat?, text: String): Bitmap {
        // The 360×160 code goes onto a 400×200 white bitmap with a 20-pixel margin on each side; a
        // null format leaves the bitmap blank.
        val bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        if (format == null) return bitmap
        val matrix = MultiFormatWriter().encode(text, format, 360, 160)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            if (matrix[x, y]) bitmap.setPixel(x + 20, y + 20, Color.BLACK)
        }
        return bitmap
    }

    @Test
    fun decodeBarcodeReadsOnlyOneDimensionalCodes() {
        assertEquals("OM-12345", BarcodeDecoder.decodeBarcode(barcode(BarcodeFormat.CODE_128, "OM-12345")))
        assertEquals("5901234123457", BarcodeDecoder.decodeBarcode(barcode(BarcodeFormat.EAN_13, "5901234123457")))
        // A blank image and a QR code are both expected to give null, since only one-dimensional
        // formats are read.
        assertNull(BarcodeDecoder.decodeBarcode(barcode(null, "")))
        assertNull(BarcodeDecoder.decodeBarcode(barcode(BarcodeFormat.QR_CODE, "OM-12345")))
    }

    @Test
    fun densityConverterScalesDpAndSp() {
        app.resources.displayMetrics.density = 2.75f
        app.resources.configuration.fontScale = 1.3f
        val converter = DensityConverter(app)
        // 10 dp at density 2.75 is 27.5, expected as 28. 10 sp with font scale 1.3 is 35.75,
        // expected as 36.
        assertEquals(28, converter.dipToPx(10))
        assertEquals(36, converter.spToPx(10))
    }

    @Test
    fun deviceIdPrefersImeiThenAndroidIdThenUnknown() {
        // Without an Android ID or phone permission, the fallback string is expected.
        assertEquals("unknown_device", DeviceIdProvider.getDeviceId(app))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-1")
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setImei("356938035643809")
        // The IMEI is set but READ_PHONE_STATE is not granted, so the Android ID is expected.
        assertEquals("android-1", DeviceIdProvider.getDeviceId(app))
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // With the permission granted, the IMEI wins over the Android ID.
        assertEquals("356938035643809", DeviceIdProvider.getDeviceId(app))
    }

    @Test
    fun savedLocaleAndSharedInstance() {
        LocaleStore(app).saveLocale("ar")
        // The locale is expected under "preferred_locale" in the "sp" preferences file.
        assertEquals("ar", app.getSharedPreferences("sp", Context.MODE_PRIVATE).getString("preferred_locale", null))
        val first = SharedInstanceProvider().getInstance()
        // Two separate providers are expected to return the identical object.
        assertSame(first, SharedInstanceProvider().getInstance())
    }
}
