/*
 * Tests XOG writes through XogUtils.execXog with JXOGClient, reads back with XogQueryClient, and
 * checks XogResult statuses, merging, date formatting and query client errors against the running
 * host. write wraps item elements in a NikuDataBus write request for object type xogItems; its XML
 * declaration is stripped by JXOGClient before the SOAP envelope is built.
 */
package de.fenralia.clarity.xog

import clarity.stub.ClarityHost
import clarity.stub.ClarityServer
import de.fenralia.clarity.query.XogQueryClient
import de.fenralia.clarity.scripting.itdcommon.xog.ITDXogClient
import de.fenralia.clarity.scripting.itdcommon.xog.JXOGClient
import de.fenralia.clarity.session.ClaritySessionManager
import com.sun.net.httpserver.HttpServer
import org.apache.logging.log4j.LogManager
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

import java.util.concurrent.Callable
import java.util.concurrent.Executors

import static org.junit.jupiter.api.Assertions.*

class XogTest {

    static ClarityServer server

    static String write(String records) {
        "<?xml version=\"1.0\"?><NikuDataBus><Header action=\"write\" objectType=\"xogItems\"/><Items>${records}</Items></NikuDataBus>"
    }

    @BeforeAll
    static void start() {
        server = ClarityHost.start()
    }

    @Test
    void execXogWritesThroughJXOGClientAndQueryReadsBack() {
        // Both items are written in one request and the result reports SUCCESS.
        XogResult result = XogUtils.execXog(new JXOGClient('admin'), write('<Item code="X1" name="First"/><Item code="X2" name="Second"/>'))
        assertEquals(XogStatus.SUCCESS, result.status)
        def client = new XogQueryClient(originUrl: server.baseUrl, sessionId: ClaritySessionManager.getNewSessionId('admin'))
        assertEquals(['First', 'Second'], client.retrieveQueryRecords('xogItems')*.name)
        // A filter map of code to allowed values narrows the query to X2.
        assertEquals([[code: 'X2', name: 'Second']], client.retrieveQueryRecords('xogItems', [code: ['X2']]).collect { it.subMap('code', 'name') })
    }

    @Test
    void warningIsIgnoredOnlyWhenListed() {
        String request = write('<Item name="no key"/><Item code="X3"/>')
        // The item without a code raises a warning, so the unfiltered result is WARNING.
        assertEquals(XogStatus.WARNING, XogUtils.execXog(new JXOGClient('admin'), request).status)
        // The listed warning text is ignored, so the same request now counts as SUCCESS.
        assertEquals(XogStatus.SUCCESS, XogUtils.execXog(new JXOGClient('admin'), request, ['Record without key attribute skipped']).status)
    }

    @Test
    void fatalAndExceptionRepliesThrowAndStopMerge() {
        // A write header without objectType gives a FATAL result; throwOnFatal raises the given
        // exception type carrying the error text.
        XogResult fatal = new LoggingXogClient(LogManager.getLogger(XogTest)).writeXog('<NikuDataBus><Header action="write"/></NikuDataBus>')
        assertEquals(XogStatus.FATAL, fatal.status)
        def e = assertThrows(IllegalStateException) { fatal.throwOnFatal(IllegalStateException) }
        assertTrue(e.message.contains('No objectType'))
        // merge on a fatal result returns it unchanged and never runs the closure.
        assertSame(fatal, fatal.merge { fail('not called') })

        def expired = new JXOGClient('admin')
        // Setting the field directly makes callXog keep this id instead of fetching a session; the
        // reply is a SOAP fault, which comes back as an EXCEPTION element and maps to FATAL.
        expired.@sessionId = 'expired'
        XogResult exception = XogUtils.execXog(expired, write('<Item code="X4"/>'))
        assertEquals(XogStatus.FATAL, exception.status)
        assertTrue(exception.responseStr.startsWith('<EXCEPTION>'))
    }

    @Test
    void emptyReplyThrowsAndMergeKeepsWorstStatus() {
        // setupXogClient takes the client from the binding's xogClient entry; this one answers
        // every request with an empty string.
        def binding = new Binding(xogClient: { String request -> '' } as ITDXogClient)
        XogResult empty = XogUtils.execXog(XogUtils.setupXogClient(binding), '<NikuDataBus/>')
        // An empty reply gives EMPTY_RESULT, which throwOnFatal treats as fatal with the message
        // 'Empty XOG Result!'.
        assertEquals(XogStatus.EMPTY_RESULT, empty.status)
        assertEquals('Empty XOG Result!', assertThrows(RuntimeException) { empty.throwOnFatal(RuntimeException) }.message)
        // Merging keeps the most severe status: SUCCESS from initResult and WARNING give WARNING.
        XogResult merged = XogResult.initResult().merge { new XogResult(status: XogStatus.WARNING, errorNodeMsg: 'w') }
        assertEquals(XogStatus.WARNING, merged.status)
    }

    @Test
    void formatsDatesForXog() {
        // Dates are formatted as year-month-day, 'T', then hours, minutes and seconds, with no
        // zone.
        assertEquals('2026-03-04T05:06:07', XogUtils.formatDate2XogFormat(new GregorianCalendar(2026, 2, 4, 5, 6, 7).time))
        assertThrows(RuntimeException) { XogUtils.formatDate2XogFormat(null) }
        // Each of 28 tasks formats its own day 500 times; unique must leave exactly one string per
        // task when run in parallel.
        def tasks = (1..28).collect { day -> { -> (1..500).collect { XogUtils.formatDate2XogFormat(new GregorianCalendar(2026, 1, day).time) }.unique() } as Callable }
        def pool = Executors.newFixedThreadPool(8)
        assertEquals((1..28).collect { [String.format('2026-02-%02dT00:00:00', it)] }, pool.invokeAll(tasks)*.get())
        pool.shutdown()
    }

    @Test
    void queryClientReportsServerErrorAndReplyWithoutRecords() {
        def client = new XogQueryClient(originUrl: server.baseUrl, sessionId: ClaritySessionManager.getNewSessionId('admin'))
        // An unknown query makes the host answer 500, which comes back as QueryEndpointException
        // holding the HTTP response.
        def endpoint = assertThrows(XogQueryClient.QueryEndpointException) { client.retrieveQueryRecords('noSuchQuery') }
        assertEquals(500, endpoint.response.statusCode())
        def other = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, 0), 0)
        // A second server on a free port answers every XOG call with 200 and a QueryResult that
        // holds no records.
        other.createContext('/niku/xog') { it.sendResponseHeaders(200, 0); it.responseBody.withCloseable { out -> out << '<QueryResult/>' } }
        other.start()
        try {
            def noRecords = new XogQueryClient(originUrl: "http://localhost:${other.address.port}", sessionId: 'x')
            // A reply without records throws QueryResultException carrying the raw body.
            assertEquals('<QueryResult/>', assertThrows(XogQueryClient.QueryResultException) { noRecords.retrieveQueryRecords('q') }.responseBody)
        } finally {
            other.stop(0)
        }
    }
}
