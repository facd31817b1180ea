/*
 * Wraps the map-of-records converter to allow null: a single leading byte marks absence (0) or
 * presence (1), and a map's bytes follow it only when it is present.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterOptionalMapStringTypeRemoteSettingsRecord :
    FfiConverterRustBuffer<Map<String, RemoteSettingsRecord>?> {
    override fun read(buf: ByteBuffer): Map<String, RemoteSettingsRecord>? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterMapStringTypeRemoteSettingsRecord.read(buf)
    }

    override fun allocationSize(value: Map<String, RemoteSettingsRecord>?): ULong {
        if (value == null) {
            // This is just the tag byte; for example, null needs 1 byte, while an empty map needs
            // 1 + 4 = 5, the 4 being the inner converter's count.
            return 1UL
        } else {
            return 1UL + FfiConverterMapStringTypeRemoteSettingsRecord.allocationSize(value)
        }
    }

    override fun write(
        value: Map<String, RemoteSettingsRecord>?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterMapStringTypeRemoteSettingsRecord.write(value, buf)
        }
    }
}
