/*
 * Receives a resolved location as address text plus latitude and longitude.
 */
package app.core

fun interface LocationCallback {
    fun onLocationResolved(address: String, lat: Double, lng: Double)
}
