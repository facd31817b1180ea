/*
 * Represents the errors a Rust call can report as three sealed subclasses, each carrying one value
 * that its message renders as key=value text. The ErrorHandler companion turns a failed call's
 * error buffer into the matching subclass.
 */
package mozilla.appservices.remotesettings

sealed class RemoteSettingsException : Exception() {

    class Network(val reason: kotlin.String) : RemoteSettingsException() {
        /**
         * The message is computed on each read, not passed to Exception's constructor.
         */
        override val message
            get() = "reason=${ reason }"
    }

    /**
     * The value is unsigned, so a negative backoff cannot be represented.
     */
    class Backoff(val seconds: kotlin.ULong) : RemoteSettingsException() {
        override val message
            get() = "seconds=${ seconds }"
    }

    class Other(val reason: kotlin.String) : RemoteSettingsException() {
        override val message
            get() = "reason=${ reason }"
    }

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<RemoteSettingsException> {
        /**
         * Decoding goes through FfiConverterTypeRemoteSettingsError, which picks the subclass.
         */
        override fun lift(error_buf: RustBuffer): RemoteSettingsException = FfiConverterTypeRemoteSettingsError.lift(error_buf)
    }
}
