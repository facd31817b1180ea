/*
 * Syncs collections from a remote-settings server and prints what arrived.
 * Arguments: <server root URL> <storage folder> <collection>...
 */
import mozilla.appservices.remotesettings.RemoteSettingsConfig
import mozilla.appservices.remotesettings.RemoteSettingsServer
import mozilla.appservices.remotesettings.RemoteSettingsService
import mozilla.appservices.remotesettings.RemoteSettingsTelemetry
import mozilla.appservices.remotesettings.UptakeEventExtras

/**
 * Destructuring needs at least two arguments and throws when there are fewer. Every argument after
 * the second names one collection.
 */
fun main(args: Array<String>) {
    val (root, storage) = args
    // use closes the service when the block ends, even when something inside it throws.
    RemoteSettingsService(storage, RemoteSettingsConfig(server = RemoteSettingsServer.Custom(root))).use { service ->
        service.setTelemetry(object : RemoteSettingsTelemetry {
            override fun reportUptake(extras: UptakeEventExtras) = println("uptake event: $extras")
        })
        println("client URL: ${service.clientUrl()}")
        // The clients are made before service.sync(), so that sync covers their collections, as
        // the tests check.
        val clients = args.drop(2).map { service.makeClient(it) }
        println("synced: ${service.sync()}")
        for (client in clients) {
            println("${client.collectionName()}, last modified ${client.getLastModifiedTimestamp()}:")
            // With false, getRecords never syncs and returns null when nothing is stored, so
            // orEmpty prints no records then.
            for (record in client.getRecords(false).orEmpty()) {
                println("  ${record.id}: ${record.fields}")
                // Only records that carry attachment metadata are asked for their bytes.
                record.attachment?.let { println("    attachment ${it.filename}: ${client.getAttachment(record).size} bytes") }
            }
            // Each client is closed by hand, since use covers only the service.
            client.close()
        }
    }
}
