/*
 * Tests ClarityRestClient and its related clients against the host started once for the class:
 * each HTTP verb, batch and paged reads, file attachments, logout, CustomRestClient with an
 * Authorization header and SSL settings, and RestTesting. Failed calls come back as responses with
 * their status code, so tests assert 401 or 404 instead of catching exceptions.
 */
package de.fenralia.clarity.rest

import clarity.stub.ClarityHost
import clarity.stub.ClarityServer
import de.fenralia.clarity.rest.testing.RestTesting
import de.fenralia.clarity.session.ClaritySessionManager
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

import de.fenralia.clarity.rest.utils.SslInfo

import java.nio.file.Files
import java.security.KeyStore

import static org.junit.jupiter.api.Assertions.*

class ClarityRestClientTest {

    static ClarityServer server

    @BeforeAll
    static void start() {
        server = ClarityHost.start()
    }

    @Test
    void verbsCreateReadChangeAndDeleteRecords() {
        new ClarityRestClient().withCloseable { rc ->
            Map created = rc.POST('/restTasks', [code: 'T1', name: 'Task', done: false]).jsonMap()
            String url = "/restTasks/${created._internalId}"
            // A verb given a closure passes it the RestResponse and returns what the closure
            // returns.
            assertEquals('Task', rc.GET(url) { RestResponse r -> r.jsonMap().name })
            // PUT replaces the record, so the reply holds only the id and the new name;
            // PUT_AS_PATCH below merges, keeping name and adding code.
            assertEquals([_internalId: created._internalId, name: 'New'], rc.PUT(url, [name: 'New']).jsonMap())
            assertEquals([_internalId: created._internalId, name: 'New', code: 'T2'], rc.PUT_AS_PATCH(url, [code: 'T2']).jsonMap())
            // PATCH takes a raw JSON string; json hands its closure the parsed map and whether the
            // call succeeded.
            assertEquals('T3', rc.PATCH(url, '{"code":"T3"}') { RestResponse r -> r.json { Map json, boolean ok -> ok ? json.code : null } })
            assertEquals(204, rc.DELETE(url).statusCode)
            // After DELETE (204) a GET answers 404 rather than throwing.
            assertEquals(404, rc.GET(url).statusCode)
        }
    }

    @Test
    void pagesBatchesAndResultItems() {
        def rc = new ClarityRestClient()
        // A body whose 'd' holds a list is a batch, so POST returns a BatchRestResponse with one
        // _results entry per item, five here.
        def batch = rc.POST('/restPages', [d: (1..5).collect { [code: "P${it}"] }])
        assertTrue(batch instanceof BatchRestResponse)
        assertEquals(5, batch.jsonMap()._results.size())
        // Page size 2 splits the five records into pages of 2, 2 and 1.
        assertEquals([['P1', 'P2'], ['P3', 'P4'], ['P5']], rc.GET_Paginated('/restPages', 2).collect { it.jsonMap()._results*.code })
        // GET_ResultItems walks every page and yields the records one by one, in order.
        assertEquals((1..5).collect { "P${it}" as String }, rc.GET_ResultItems('/restPages', 2).collect { it.code })
        // An empty collection yields an empty sequence, not null.
        assertEquals([], rc.GET_ResultItems('/restEmpty').toList())
        // The map is sent as query parameters; an unknown one still gets a 200 from this host.
        assertEquals(200, rc.GET('/restPages', [limit: 1, wrong: 1]).statusCode)
    }

    @Test
    void uploadsAndDeletesAttachment() {
        def rc = new ClarityRestClient()
        def file = Files.createTempFile('upload', '.txt')
        file.toFile().text = 'content'
        Map uploaded = rc.uploadFile(file, 'project', 5, 'doc') { RestResponse r -> r.jsonMap() }
        // 7 is the byte count of the uploaded text 'content'.
        assertEquals(7, uploaded.size)
        assertEquals(204, rc.deleteFile('project', 5, 'doc', uploaded.versionId as Integer, uploaded.fileId as Integer).statusCode)
        // Deleting the same version and file again gives 404.
        assertEquals(404, rc.deleteFile('project', 5, 'doc', uploaded.versionId as Integer, uploaded.fileId as Integer).statusCode)
    }

    @Test
    void logoutEndsSessionAndSingleCallLogsOutAfterRequest() {
        def rc = new ClarityRestClient()
        // After logout the same client gets 401, so its session is not renewed.
        assertTrue(rc.logout().succeeded)
        assertEquals(401, rc.GET('/restTasks').statusCode)

        // SingleClarityRestCall ends its session after a request, so its second request gets 401.
        def single = new SingleClarityRestCall()
        assertEquals(200, single.GET('/restTasks').statusCode)
        assertEquals(401, single.GET('/restTasks').statusCode)
    }

    @Test
    void customClientSendsAuthorizationHeader() {
        String token = ClaritySessionManager.getNewSessionId('admin')
        assertEquals(200, new CustomRestClient("${server.baseUrl}/ppm/rest/v1", "Bearer ${token}").GET('/restTasks').statusCode)
        // Without an Authorization header the same request gets 401.
        assertEquals(401, new CustomRestClient("${server.baseUrl}/ppm/rest/v1").GET('/restTasks').statusCode)
    }

    @Test
    void customClientUsesSslSettings() {
        def store = Files.createTempFile('trust', '.p12').toFile()
        def keyStore = KeyStore.getInstance('PKCS12')
        keyStore.load(null, 'secret'.toCharArray())
        store.withOutputStream { keyStore.store(it, 'secret'.toCharArray()) }
        def ssl = new SslInfo(sslProtocol: 'TLSv1.3', trustStoreType: 'PKCS12', trustStoreFilePath: store.path, trustStorePassword: 'secret')
        String token = ClaritySessionManager.getNewSessionId('admin')
        def client = new CustomRestClient("${server.baseUrl}/ppm/rest/v1", "Bearer ${token}")
        assertEquals(200, client.withSsl(ssl).GET('/restTasks').statusCode)
        ssl.trustStorePassword = 'wrong'
        // With a trust store password that doesn't open the store, GET returns null instead of
        // throwing.
        assertNull(client.withSsl(ssl).GET('/restTasks'))
    }

    @Test
    void mockedResponseAsCallerTestUsesIt() {
        // Builds a RestResponse from a status and body; a 404 counts as not succeeded, but its
        // JSON body still parses.
        def response = RestTesting.mockRestResponse(404, '{"message":"gone"}')
        assertFalse(response.succeeded)
        assertEquals('gone', response.jsonMap().message)
    }
}
