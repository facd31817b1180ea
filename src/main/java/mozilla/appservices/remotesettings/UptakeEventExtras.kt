/*
 * Holds the optional string fields of one uptake telemetry event; every field may be null and can
 * be reassigned.
 */
package mozilla.appservices.remotesettings

data class UptakeEventExtras (
    var value: String?, 
    var source: String?, 
    var age: String?, 
    var trigger: String?, 
    var timestamp: String?, 
    var duration: String?, 
    var errorName: String?, 
) {
    companion object
}
