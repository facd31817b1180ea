/*
 * Converts a map of string keys to RemoteSettingsRecord values to and from a byte buffer, laid out
 * as a 4-byte entry count followed by each key and its record in turn. allocationSize predicts how
 * many bytes write will use, and read must consume fields in exactly the order write emits them.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterMapStringTypeRemoteSettingsRecord : FfiConverterRustBuffer<Map<String, RemoteSettingsRecord>> {
    override fun read(buf: ByteBuffer): Map<String, RemoteSettingsRecord> {
        val len = buf.getInt()
        return buildMap<String, RemoteSettingsRecord>(len) {
            repeat(len) {
                val k = FfiConverterString.read(buf)
                val v = FfiConverterTypeRemoteSettingsRecord.read(buf)
                // A key repeated in the buffer overwrites its earlier value, so the map can end up
                // with fewer than len entries.
                this[k] = v
            }
        }
    }

    override fun allocationSize(value: Map<String, RemoteSettingsRecord>): ULong {
        val spaceForMapSize = 4UL
        val spaceForChildren =
            value.map { (k, v) ->
                FfiConverterString.allocationSize(k) +
                    FfiConverterTypeRemoteSettingsRecord.allocationSize(v)
            }.sum()
        return spaceForMapSize + spaceForChildren
    }

    override fun write(
        value: Map<String, RemoteSettingsRecord>,
        buf: ByteBuffer,
    ) {
        buf.putInt(value.size)
        value.forEach { (k, v) ->
            FfiConverterString.write(k, buf)
            FfiConverterTypeRemoteSettingsRecord.write(v, buf)
        }
    }
}
