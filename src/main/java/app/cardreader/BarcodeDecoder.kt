/*
 * Reads a one-dimensional barcode from an Android bitmap with ZXing and returns its text, or null.
 * The pixels are copied into an ARGB array and turned into luminance. That luminance is binarized
 * with a single global histogram and given to a MultiFormatReader that is limited to linear
 * formats.
 */
package app.cardreader

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer

object BarcodeDecoder {

    fun decodeBarcode(bitmap: Bitmap): String? {
        // Holds one int per pixel, so memory grows with width times height.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // One threshold is used for the whole image. This fits linear barcodes, which are read
        // along rows.
        val binaryBitmap = BinaryBitmap(GlobalHistogramBinarizer(source))
        // Limiting the formats to linear symbologies leaves out 2D readers such as QR. TRY_HARDER
        // spends more time looking for a match.
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(
                BarcodeFormat.CODE_128,
                BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_93,
                BarcodeFormat.CODABAR,
                BarcodeFormat.EAN_13,
                BarcodeFormat.EAN_8,
                BarcodeFormat.ITF,
                BarcodeFormat.UPC_A,
                BarcodeFormat.UPC_E
            ),
            DecodeHintType.CHARACTER_SET to "UTF-8",
            DecodeHintType.TRY_HARDER to true
        )

        // Any failure gives null, including ZXing not finding a barcode. Callers cannot tell "no
        // barcode" apart from an error.
        return try {
            // A new reader is made on each call, so calls share no state.
            val reader = MultiFormatReader()
            val result = reader.decode(binaryBitmap, hints)
            result.text
        } catch (e: Exception) {
            null
        }
    }

}
