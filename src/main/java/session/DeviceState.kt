package session

/**
 * What the device allows right now. nfcBlocked is set when the NFC chip cannot be used.
 */
class DeviceState {
    @Volatile
    var nfcBlocked = false

    fun snapshot() = Snapshot(nfcBlocked)

    data class Snapshot(val nfcBlocked: Boolean)

    companion object {
        val instance = DeviceState()
    }
}
