/*
 * Carries a nullable list of RemoteSettingsRecord across the buffer by putting a presence byte
 * before the list converter's encoding, and skips the list entirely when it is null.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterOptionalSequenceTypeRemoteSettingsRecord : FfiConverterRustBuffer<List<RemoteSettingsRecord>?> {
    override fun read(buf: ByteBuffer): List<RemoteSettingsRecord>? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterSequenceTypeRemoteSettingsRecord.read(buf)
    }

    override fun allocationSize(value: List<RemoteSettingsRecord>?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterSequenceTypeRemoteSettingsRecord.allocationSize(value)
        }
    }

    override fun write(
        value: List<RemoteSettingsRecord>?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            // write and allocationSize must stay in step: null writes exactly the 1 byte that
            // allocationSize reports.
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterSequenceTypeRemoteSettingsRecord.write(value, buf)
        }
    }
}
