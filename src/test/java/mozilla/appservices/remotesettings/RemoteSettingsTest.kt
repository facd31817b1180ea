/*
 * Runs each operation of the library through its public API, against the native stand-in and an
 * HTTP server on 127.0.0.1 that answers what each test sets in `routes`.
 */
package mozilla.appservices.remotesettings

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RemoteSettingsTest {
    /**
     * A canned response. An empty body is sent with no content.
     */
    class Reply(val status: Int, val body: String, val headers: Map<String, String> = emptyMap())

    @get:Rule
    val tmp = TemporaryFolder()

    private val routes = mutableMapOf<String, Reply>()
    /**
     * Port 0 lets the system pick a free port; root is built from the port actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val reply = routes[exchange.requestURI.path] ?: Reply(404, "")
            reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            val bytes = reply.body.toByteArray()
            // In HttpExchange, -1 means no response body, while 0 would mean chunked with no fixed
            // length.
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val root = "http://127.0.0.1:${server.address.port}"
    /**
     * Record a is newer and carries an attachment; b is a deleted tombstone; timestamp 20 becomes
     * the collection's last-modified value.
     */
    private val records = """{"changes": [
        {"id": "a", "last_modified": 20, "title": "A", "attachment":
            {"filename": "a.txt", "mimetype": "text/plain", "location": "main/a.txt", "hash": "h", "size": 3}},
        {"id": "b", "last_modified": 10, "deleted": true}], "timestamp": 20}"""

    @After
    fun stopServer() = server.stop(0)

    /**
     * The changeset path that sync fetches for a collection in the main bucket.
     */
    private fun serve(collection: String, reply: Reply) {
        routes["/v1/buckets/main/collections/$collection/changeset"] = reply
    }

    /**
     * Every service in a test shares tmp.root, so a new service sees collections an earlier one
     * stored.
     */
    private fun service(serverRoot: String = root) =
        RemoteSettingsService(tmp.root.path, RemoteSettingsConfig(server = RemoteSettingsServer.Custom(serverRoot)))

    /**
     * Syncs once, so the records are stored before the test reads them.
     */
    private fun syncedClient(): RemoteSettingsClient {
        serve("main", Reply(200, records))
        return service().makeClient("main").apply { sync() }
    }

    @Test
    fun serviceWithoutServerUsesProd() {
        val prod = RemoteSettingsService(tmp.root.path, RemoteSettingsConfig(RemoteSettingsServer.Prod)).clientUrl()
        assertEquals(prod, RemoteSettingsService(tmp.root.path, RemoteSettingsConfig()).clientUrl())
        val stage = RemoteSettingsService(tmp.root.path, RemoteSettingsConfig(RemoteSettingsServer.Stage)).clientUrl()
        assertNotEquals(prod, stage)
    }

    @Test
    fun clientUrlIsServerRootWithV1() {
        assertEquals("$root/v1", service().clientUrl())
    }

    @Test
    fun updateConfigSwitchesServerForLaterSyncs() {
        // The service starts out pointing at a port with nothing serving. The later sync succeeds
        // only because updateConfig switched it to root.
        val service = service("http://127.0.0.1:1")
        service.updateConfig(RemoteSettingsConfig(RemoteSettingsServer.Custom(root), RemoteSettingsContext(channel = "beta")))
        assertEquals("$root/v1", service.clientUrl())
        serve("main", Reply(200, records))
        service.makeClient("main").sync()
    }

    @Test
    fun makeClientKeepsCollectionName() {
        assertEquals("main", service().makeClient("main").collectionName())
    }

    @Test
    fun syncStoresCollectionUnderStorageDir() {
        syncedClient()
        // The storage file is named after the collection. With the routes cleared, a fresh service
        // can only read the records from disk.
        assertTrue(File(tmp.root, "main.json").exists())
        routes.clear()
        assertEquals(listOf("a", "b"), service().makeClient("main").getRecords(false)!!.map { it.id })
    }

    @Test
    fun getRecordsSyncsOnlyWhenEmptyAndAskedTo() {
        serve("main", Reply(200, records))
        val client = service().makeClient("main")
        // false never syncs, so this is null while nothing is stored; true syncs first, then
        // returns the records.
        assertNull(client.getRecords(false))
        val (a, b) = client.getRecords(true)!!
        assertEquals(20UL, a.lastModified)
        // fields keeps only the keys outside the record's own properties, here title.
        assertEquals("""{"title":"A"}""", a.fields.toString())
        assertEquals(Attachment("a.txt", "text/plain", "main/a.txt", "h", 3UL), a.attachment)
        // The deleted tombstone is still returned as a record.
        assertTrue(b.deleted)
        assertNull(b.attachment)
    }

    @Test
    fun getRecordsMapKeysRecordsById() {
        val map = syncedClient().getRecordsMap(false)!!
        assertEquals(setOf("a", "b"), map.keys)
        assertEquals("A", map.getValue("a").fields.getString("title"))
    }

    @Test
    fun lastModifiedTimestampIsStoredTimestamp() {
        assertNull(service().makeClient("main").getLastModifiedTimestamp())
        assertEquals(20UL, syncedClient().getLastModifiedTimestamp())
    }

    @Test
    fun getAttachmentFetchesItsBytes() {
        // The attachment is fetched from /attachments/ followed by its location, so it is routed
        // here.
        routes["/attachments/main/a.txt"] = Reply(200, "abc")
        val client = syncedClient()
        val record = client.getRecords(false)!!.first()
        assertContentEquals("abc".toByteArray(), client.getAttachment(record))
    }

    @Test
    fun resetStorageDropsStoredCollection() {
        val client = syncedClient()
        client.resetStorage()
        assertNull(client.getRecords(false))
        assertNull(client.getLastModifiedTimestamp())
    }

    @Test
    fun shutdownKeepsStoredData() {
        val client = syncedClient()
        client.shutdown()
        assertEquals(2, client.getRecords(false)!!.size)
    }

    @Test
    fun serviceSyncSyncsEveryCollectionWithAClient() {
        serve("one", Reply(200, records))
        serve("two", Reply(200, """{"changes": [], "timestamp": 5}"""))
        val service = service()
        val one = service.makeClient("one")
        val two = service.makeClient("two")
        // sync returns the names of the synced collections. Their order is not checked, so they
        // are compared as sets.
        assertEquals(setOf("one", "two"), service.sync().toSet())
        assertEquals(20UL, one.getLastModifiedTimestamp())
        // A sync with no changes stores an empty list, unlike the null of a collection never
        // synced.
        assertEquals(emptyList(), two.getRecords(false))
    }

    @Test
    fun telemetryReceivesAnUptakeEventPerSync() {
        val events = mutableListOf<UptakeEventExtras>()
        val service = service()
        service.setTelemetry(object : RemoteSettingsTelemetry {
            override fun reportUptake(extras: UptakeEventExtras) { events += extras }
        })
        serve("main", Reply(200, records))
        service.makeClient("main").sync()
        // The 500 produces a second event, other_error, whose errorName mentions the status.
        serve("main", Reply(500, ""))
        assertFailsWith<RemoteSettingsException.Other> { service.makeClient("main").sync() }
        assertEquals(listOf("success", "other_error"), events.map { it.value })
        // source is the bucket and the collection, joined by a slash.
        assertEquals("main/main", events[0].source)
        assertNull(events[0].errorName)
        assertTrue(events[1].errorName!!.contains("500"))
    }

    @Test
    fun throwingTelemetryDoesNotBreakSync() {
        val service = service()
        service.setTelemetry(object : RemoteSettingsTelemetry {
            // The exception thrown here must not reach sync, since the records are still stored
            // below.
            override fun reportUptake(extras: UptakeEventExtras) = throw IllegalStateException("broken")
        })
        serve("main", Reply(200, records))
        val client = service.makeClient("main")
        client.sync()
        assertEquals(2, client.getRecords(false)!!.size)
    }

    @Test
    fun failuresArriveAsRemoteSettingsExceptions() {
        // Binding a socket and closing it gives a port with no listener, so connecting fails with
        // Network.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        assertFailsWith<RemoteSettingsException.Network> { service("http://127.0.0.1:$closedPort").makeClient("main").sync() }

        val client = service().makeClient("main")
        serve("main", Reply(503, "", mapOf("Retry-After" to "30")))
        // The Retry-After value comes back as the seconds of a Backoff exception.
        assertEquals(30UL, assertFailsWith<RemoteSettingsException.Backoff> { client.sync() }.seconds)
        serve("main", Reply(503, ""))
        assertFailsWith<RemoteSettingsException.Other> { client.sync() }
        // A 200 reply with no changes field still fails, and nothing is stored.
        serve("main", Reply(200, """{"data": []}"""))
        assertFailsWith<RemoteSettingsException.Other> { client.sync() }
        assertNull(client.getRecords(false))

        // This record has no attachment, so getAttachment fails.
        val unattached = RemoteSettingsRecord("c", 1UL, false, null, org.json.JSONObject())
        assertFailsWith<RemoteSettingsException.Other> { client.getAttachment(unattached) }
    }

    @Test
    fun syncFailureInsideGetRecordsIsInternalException() {
        serve("main", Reply(500, ""))
        // When the sync runs inside getRecords(true), its failure arrives as an InternalException
        // that carries the message, not as a RemoteSettingsException.
        val e = assertFailsWith<InternalException> { service().makeClient("main").getRecords(true) }
        assertTrue(e.message!!.contains("500"))
    }

    @Test
    fun destroyedObjectsRefuseCallsAndFakesNeverTouchNative() {
        val service = service()
        val client = service.makeClient("main")
        client.close()
        // A second destroy after close does nothing.
        client.destroy()
        assertFailsWith<IllegalStateException> { client.collectionName() }
        service.destroy()
        assertFailsWith<IllegalStateException> { service.clientUrl() }

        // The NoHandle fake answers its overridden method without native code, while the inherited
        // sync throws InternalException.
        val fake = object : RemoteSettingsClient(NoHandle) {
            override fun collectionName() = "fake"
        }
        assertEquals("fake", fake.collectionName())
        assertFailsWith<InternalException> { fake.sync() }
        // The fake has no cleanable, so destroy frees nothing.
        fake.destroy()
    }
}
