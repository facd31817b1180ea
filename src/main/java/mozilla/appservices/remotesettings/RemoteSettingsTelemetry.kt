/*
 * Callback type that receives uptake events together with their extras.
 */
package mozilla.appservices.remotesettings

public interface RemoteSettingsTelemetry {
    
    fun `reportUptake`(`extras`: UptakeEventExtras)
    
    companion object
}
