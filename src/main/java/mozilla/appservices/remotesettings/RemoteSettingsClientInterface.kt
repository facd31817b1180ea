/*
 * Declares the operations RemoteSettingsClient implements, so callers can depend on or substitute
 * this type.
 */
package mozilla.appservices.remotesettings

public interface RemoteSettingsClientInterface {

    fun collectionName(): String

    fun getAttachment(record: RemoteSettingsRecord): ByteArray

    fun getLastModifiedTimestamp(): ULong?

    fun getRecords(syncIfEmpty: Boolean): List<RemoteSettingsRecord>?

    fun getRecordsMap(syncIfEmpty: Boolean): Map<String, RemoteSettingsRecord>?

    fun resetStorage()

    fun shutdown()

    fun sync()

    companion object
}
