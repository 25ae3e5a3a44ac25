package app.cardreader

/**
 * The one instance that every SharedInstanceProvider hands out.
 */
class SharedInstance {
    companion object {
        @Volatile
        var instanceImpl: SharedInstance? = null
    }
}
