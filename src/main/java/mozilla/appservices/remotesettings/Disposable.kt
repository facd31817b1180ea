/*
 * Objects that hold a native handle release it through destroy. NoHandle and UniffiWithHandle pick
 * their constructors: a fake that never touches the native library, or a wrapper around a handle.
 */
package mozilla.appservices.remotesettings

interface Disposable {
    fun destroy()
}

object NoHandle

object UniffiWithHandle
