/*
 * The status that every native call writes ahead of its result. Code 0 is success; 1 is an error
 * whose buffer holds the method's declared error type; 2 is an unexpected failure whose buffer holds
 * a UTF-8 message. uniffiCheckCallStatus turns anything but success into an exception.
 */
package mozilla.appservices.remotesettings

class UniffiRustCallStatus(val code: Byte, val error_buf: RustBuffer) {
    companion object {
        fun default() = UniffiRustCallStatus(0.toByte(), RustBuffer.default())
    }
}

class InternalException(message: String) : kotlin.Exception(message)

// For methods that declare no error type: a code 1 status is itself unexpected.
object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}

internal fun <E : kotlin.Exception> uniffiCheckCallStatus(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    status: UniffiRustCallStatus,
) {
    when (status.code.toInt()) {
        0 -> return
        1 -> throw errorHandler.lift(status.error_buf)
        2 -> throw InternalException(FfiConverterString.lift(status.error_buf).ifEmpty { "native call failed" })
        else -> throw InternalException("Unknown call status: ${status.code}")
    }
}
