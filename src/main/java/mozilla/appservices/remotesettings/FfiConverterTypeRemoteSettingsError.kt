/*
 * Encodes RemoteSettingsException values as a 4-byte variant tag followed by that variant's single
 * field: 1 is Network with a reason string, 2 is Backoff with an unsigned seconds count, and 3 is
 * Other with a reason string. read switches on the tag, write emits it, and allocationSize adds 4
 * to the field's size, so all three must keep the same numbering.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteSettingsError : FfiConverterRustBuffer<RemoteSettingsException> {
    override fun read(buf: ByteBuffer): RemoteSettingsException {
        // The tag is read first and decides which field converter consumes the rest. Any tag
        // outside 1 to 3 throws, so a new variant needs a branch here as well as in write and
        // allocationSize.
        return when(buf.getInt()) {
            1 -> RemoteSettingsException.Network(
                FfiConverterString.read(buf),
                )
            2 -> RemoteSettingsException.Backoff(
                FfiConverterULong.read(buf),
                )
            3 -> RemoteSettingsException.Other(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * For example, a Backoff takes 4 bytes plus whatever FfiConverterULong reports for seconds.
     */
    override fun allocationSize(value: RemoteSettingsException): ULong {
        return when(value) {
            is RemoteSettingsException.Network -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.reason)
            )
            is RemoteSettingsException.Backoff -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterULong.allocationSize(value.seconds)
            )
            is RemoteSettingsException.Other -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.reason)
            )
        }
    }

    override fun write(value: RemoteSettingsException, buf: ByteBuffer) {
        when(value) {
            is RemoteSettingsException.Network -> {
                buf.putInt(1)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is RemoteSettingsException.Backoff -> {
                buf.putInt(2)
                FfiConverterULong.write(value.seconds, buf)
                Unit
            }
            is RemoteSettingsException.Other -> {
                buf.putInt(3)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
