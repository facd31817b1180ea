/*
 * Holds mutable, nullable application attributes that server-side message filters match against.
 * Every field defaults to null, so callers set only the values they know.
 */
package mozilla.appservices.remotesettings

/**
 * Application-level parameters for server targeted messages' filters.
 */
data class RemoteSettingsContext(
    var channel: String? = null,
    var appVersion: String? = null,
    var appId: String? = null,
    var locale: String? = null,
    var os: String? = null,
    var osVersion: String? = null,
    var formFactor: String? = null,
    var country: String? = null,
    var distribution: String? = null,
    var customTargettingAttributes: Map<String, String>? = null,
) {
    /**
     * This empty companion lets extension members be called on the type name.
     */
    companion object
}
