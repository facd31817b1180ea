/*
 * Encodes a list of RemoteSettingsRecord as an i32 count followed by each record.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeRemoteSettingsRecord : FfiConverterRustBuffer<List<RemoteSettingsRecord>> {
    /**
     * The count comes first. List(n) then calls the reader n times in index order, so records come
     * back in the order they were written.
     */
    override fun read(buf: ByteBuffer): List<RemoteSettingsRecord> =
        List(buf.getInt()) { FfiConverterTypeRemoteSettingsRecord.read(buf) }

    /**
     * 4 bytes for the count, plus each record's own size; an empty list takes 4 bytes.
     */
    override fun allocationSize(value: List<RemoteSettingsRecord>): ULong =
        4UL + value.map { FfiConverterTypeRemoteSettingsRecord.allocationSize(it) }.sum()

    override fun write(value: List<RemoteSettingsRecord>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { FfiConverterTypeRemoteSettingsRecord.write(it, buf) }
    }
}
