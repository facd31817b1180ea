/*
 * Holds one parsed record: its id, last-modified value, deletion flag, optional attachment, and
 * its other fields as a JSON object.
 */
package mozilla.appservices.remotesettings

import org.json.JSONObject

/**
 * A parsed Remote Settings record.
 */
data class RemoteSettingsRecord(
    var id: kotlin.String,
    var lastModified: kotlin.ULong,
    var deleted: kotlin.Boolean,
    var attachment: Attachment?,
    var fields: JSONObject,
) {
    companion object
}
