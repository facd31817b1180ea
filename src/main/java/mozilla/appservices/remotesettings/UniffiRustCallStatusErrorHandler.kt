/*
 * Declares a lift that turns a Rust error buffer into an error value of type E.
 */
package mozilla.appservices.remotesettings

interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer): E;
}
