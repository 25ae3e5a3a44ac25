/*
 * Receives a permission request's outcome: an all-granted flag plus the granted and denied
 * permission names.
 */
package app.cardreader

interface PermissionCallback {
    fun onResult(allGranted: Boolean, grantedList: List<String>, deniedList: List<String>)
}
