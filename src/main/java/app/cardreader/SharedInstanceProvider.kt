/*
 * Lazily creates a SharedInstance and stores it in SharedInstance.instanceImpl. It checks again
 * inside a lock on this provider before creating one.
 */
package app.cardreader

class SharedInstanceProvider {

    fun getInstance(): SharedInstance {
        return SharedInstance.instanceImpl ?: synchronized(this) {
            SharedInstance.instanceImpl ?: SharedInstance().also { SharedInstance.instanceImpl = it }
        }
    }


}
