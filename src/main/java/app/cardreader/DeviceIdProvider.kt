package app.cardreader

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import app.liveness.Logger

object DeviceIdProvider {
    private val LOG = Logger(DeviceIdProvider::class.java.simpleName)

    /**
     * Returns the IMEI when readable, otherwise the Android ID, otherwise "unknown_device".
     */
    fun getDeviceId(context: Context): String {
        // Check if READ_PHONE_STATE permission is granted
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            LOG.d("READ_PHONE_STATE missing; fallback to Android ID")
            // Without READ_PHONE_STATE the IMEI lookup is skipped and the fallback is used
            // directly.
            return getAndroidId(context)
        }

        return try {
            // Retrieve the TelephonyManager system service
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            // Get the IMEI based on the Android SDK version
            val imeiOrNull = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // API 27 and above read imei. Older versions use the deprecated deviceId.
                telephonyManager.imei
            } else {
                @Suppress("DEPRECATION")
                telephonyManager.deviceId
            }

            // An empty IMEI is treated like null and falls back to the Android ID.
            if (!imeiOrNull.isNullOrEmpty()) {
                // Log partial IMEI for debugging (avoid full logging for privacy/security)
                LOG.d("IMEI retrieved successfully: ${imeiOrNull.take(4)}...")
                imeiOrNull
            } else {
                LOG.d("IMEI null/empty; fallback to Android ID")
                getAndroidId(context)
            }
        } catch (se: SecurityException) {
            // From API 29, reading the IMEI needs a privileged permission, so ordinary apps arrive
            // here even with READ_PHONE_STATE granted.
            LOG.d("IMEI SecurityException (privileged perm required on API 29+); fallback to Android ID$se")
            getAndroidId(context)
        } catch (e: Exception) {
            LOG.d("Unexpected IMEI error; fallback to Android ID$e")
            getAndroidId(context)
        }
    }

    /**
     * Fallback method to retrieve the Android ID using Settings.Secure.
     * Returns "unknown_device" if the ID is unavailable.
     */
    private fun getAndroidId(context: Context): String {
        return try {
            // A null Android ID and a thrown exception both give "unknown_device".
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?: "unknown_device"
        } catch (e: Exception) {
            LOG.d("Android ID fallback failed$e")
            "unknown_device"
        }
    }
}
