/*
 * Serializes an optional RemoteSettingsContext: a leading byte of 0 stands for null with nothing
 * after it, while 1 is followed by the context's full encoding.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeRemoteSettingsContext : FfiConverterRustBuffer<RemoteSettingsContext?> {
    override fun read(buf: ByteBuffer): RemoteSettingsContext? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeRemoteSettingsContext.read(buf)
    }

    override fun allocationSize(value: RemoteSettingsContext?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeRemoteSettingsContext.allocationSize(value)
        }
    }

    override fun write(
        value: RemoteSettingsContext?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            // The flag goes first because read checks it before calling the context converter;
            // swapping the order would misread the buffer.
            buf.put(1)
            FfiConverterTypeRemoteSettingsContext.write(value, buf)
        }
    }
}
