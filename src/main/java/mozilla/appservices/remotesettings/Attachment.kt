/*
 * Describes the file attached to a record: its name, MIME type, location on the server, hash and
 * size in bytes.
 */
package mozilla.appservices.remotesettings

data class Attachment(
    var filename: String,
    var mimetype: String,
    var location: String,
    var hash: String,
    var size: ULong,
) {
    companion object
}
