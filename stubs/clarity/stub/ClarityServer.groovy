/*
 * Stand-in for the Clarity server (the host cannot be had here): a small in-memory HTTP server on a
 * free local port. REST under /ppm/rest/v1 keeps records per collection; SOAP under /niku/xog answers
 * queries from the same records and writes XOG input into them. Sessions are the rows of
 * CMN_SESSIONS in the stand-in database.
 */
package clarity.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovy.sql.Sql
import groovy.xml.XmlSlurper
import groovy.xml.XmlUtil

import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicLong

/**
 * Serves REST and XOG calls on a loopback port from in-memory maps rather than a database, so the
 * records live only as long as this object. Only sessions are checked against database rows, in
 * CMN_SESSIONS, through the database URL read when the object is built. Requests are handled one
 * at a time under the object's lock. REST payloads are stored as sent, with no object schema and
 * no field checks.
 */
class ClarityServer {

    static final String REST = '/ppm/rest/v1'

    /**
     * Any collection name is accepted and starts empty on first use, unlike the real server, which
     * answers only for the resources it defines.
     */
    final Map<String, List<Map>> collections = [:].withDefault { [] }
    final Map<Long, Map> attachments = [:]
    private final AtomicLong ids = new AtomicLong(5000000)
    private final HttpServer server
    /** The database of the host that started the server, kept even when the host's setting is cleared. */
    private final String dbUrl = System.getProperty(ClarityHost.DB_URL_PROPERTY)

    ClarityServer() {
        server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, 0), 0)
        server.createContext('/') { HttpExchange exchange ->
            try {
                handle(exchange)
            } catch (Exception e) {
                send(exchange, 500, JsonOutput.toJson([message: e.toString()]))
            } finally {
                exchange.close()
            }
        }
        // Started from a daemon thread, so that its threads are daemons too and end with the program.
        Thread starter = new Thread({ server.start() })
        starter.daemon = true
        starter.start()
        starter.join()
    }

    String getBaseUrl() {
        "http://${server.address.hostString}:${server.address.port}"
    }

    void stop() {
        server.stop(0)
    }

    private synchronized void handle(HttpExchange exchange) {
        String path = exchange.requestURI.path
        byte[] body = exchange.requestBody.readAllBytes()
        if (path == '/niku/xog' && exchange.requestMethod == 'POST') {
            xog(exchange, new String(body, StandardCharsets.UTF_8))
        } else if (!path.startsWith(REST + '/')) {
            send(exchange, 404, JsonOutput.toJson([message: "No resource ${path}"]))
        } else if (!validSession(sessionOf(exchange))) {
            send(exchange, 401, JsonOutput.toJson([message: 'Invalid session']))
        } else {
            rest(exchange, path.substring(REST.length() + 1).split('/').findAll() as List, body)
        }
    }

    // ---------------------------------------------------------------- REST

    private void rest(HttpExchange exchange, List<String> segments, byte[] body) {
        String method = exchange.requestMethod
        if (segments == ['auth', 'logout'] && method == 'DELETE') {
            deleteSession(sessionOf(exchange))
            send(exchange, 204, null)
            return
        }
        if (segments[0] == 'virtual' && segments[1] == 'attachments') {
            attachment(exchange, method, segments.drop(2).join('/'), body)
            return
        }
        if (method == 'PUT' && exchange.requestHeaders.getFirst('x-api-force-patch') == 'true') {
            method = 'PATCH'
        }
        List<Map> records = collections[segments[0]]
        Object payload = body.length ? new JsonSlurper().parse(body) : null
        if (payload instanceof Map && payload.d instanceof List) {
            send(exchange, 200, JsonOutput.toJson([_results: payload.d.collect { Map item ->
                item._internalId ? write(records.find { it._internalId == item._internalId as Long }, method, item) : create(records, item)
            }]))
            return
        }
        if (segments.size() == 1) {
            switch (method) {
                case 'GET': send(exchange, 200, JsonOutput.toJson(page(exchange, segments[0], records))); return
                case 'POST': send(exchange, 201, JsonOutput.toJson(create(records, payload as Map))); return
            }
        } else if (segments.size() == 2 && segments[1].isLong()) {
            Long id = segments[1] as Long
            Map record = records.find { it._internalId == id }
            if (!record) {
                send(exchange, 404, JsonOutput.toJson([message: "No ${segments[0]} with id ${id}"]))
                return
            }
            switch (method) {
                case 'GET': send(exchange, 200, JsonOutput.toJson(record)); return
                case 'PUT':
                case 'PATCH': send(exchange, 200, JsonOutput.toJson(write(record, method, payload as Map))); return
                case 'DELETE': records.remove(record); send(exchange, 204, null); return
            }
        }
        send(exchange, 405, JsonOutput.toJson([message: "${method} not allowed here"]))
    }

    private Map create(List<Map> records, Map item) {
        Map record = new LinkedHashMap(item ?: [:])
        record._internalId = ids.incrementAndGet()
        records << record
        return record
    }

    private static Map write(Map record, String method, Map item) {
        Long id = record._internalId as Long
        if (method == 'PUT') {
            record.clear()
        }
        record.putAll(item ?: [:])
        record._internalId = id
        return record
    }

    private Map page(HttpExchange exchange, String collection, List<Map> records) {
        Map<String, String> query = (exchange.requestURI.rawQuery ?: '').split('&').findAll().collectEntries {
            def pair = it.split('=', 2)
            [(pair[0]): URLDecoder.decode(pair.size() > 1 ? pair[1] : '', StandardCharsets.UTF_8)]
        }
        int limit = (query.limit ?: '25') as int
        int offset = (query.offset ?: '0') as int
        Map result = [_results: records.drop(offset).take(limit), _totalCount: records.size()]
        if (offset + limit < records.size()) {
            result._next = "${baseUrl}${REST}/${collection}?limit=${limit}&offset=${offset + limit}".toString()
        }
        return result
    }

    private void attachment(HttpExchange exchange, String method, String id, byte[] body) {
        if (method == 'POST' && !id) {
            Map fields = multipart(exchange.requestHeaders.getFirst('Content-Type'), body)
            if (!fields.file) {
                send(exchange, 400, JsonOutput.toJson([message: 'No file part']))
                return
            }
            Long fileId = ids.incrementAndGet()
            Map file = [fileId: fileId, versionId: ids.incrementAndGet(), resourceName: fields.resourceName,
                        resourceId: fields.resourceId as Long, attributeName: fields.attributeName,
                        name: fields.file.name, size: fields.file.content.length]
            attachments[fileId] = file + [content: fields.file.content]
            send(exchange, 200, JsonOutput.toJson(file))
        } else if (method == 'DELETE' && id) {
            Map meta = new JsonSlurper().parse(Base64.decoder.decode(id)) as Map
            Map file = attachments[meta.fileId as Long]
            if (!file || file.versionId != meta.versionId as Long || file.resourceId != meta.resourceId as Long) {
                send(exchange, 404, JsonOutput.toJson([message: 'No such attachment']))
                return
            }
            attachments.remove(meta.fileId as Long)
            send(exchange, 204, null)
        } else {
            send(exchange, 405, JsonOutput.toJson([message: "${method} not allowed here"]))
        }
    }

    /** Splits a multipart/form-data body into its fields; a part with a file name gives [name, content]. */
    private static Map multipart(String contentType, byte[] body) {
        String boundary = contentType?.find(/boundary=(\S+)/) { all, b -> b }
        String text = new String(body, StandardCharsets.ISO_8859_1)
        text.split("--${java.util.regex.Pattern.quote(boundary)}").findAll { it.startsWith('\r\n') }.collectEntries { part ->
            int split = part.indexOf('\r\n\r\n')
            String head = part.substring(2, split)
            String value = part.substring(split + 4, part.length() - 2)
            String name = head.find(/name="([^"]*)"/) { all, n -> n }
            String fileName = head.find(/filename="([^"]*)"/) { all, n -> n }
            fileName ? [(name): [name: fileName, content: value.getBytes(StandardCharsets.ISO_8859_1)]] :
                    [(name): new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)]
        }
    }

    // ---------------------------------------------------------------- XOG

    private void xog(HttpExchange exchange, String request) {
        def envelope = new XmlSlurper().parseText(request)
        if (!validSession(envelope.Header.Auth.SessionID.text())) {
            fault(exchange, 'Invalid session')
            return
        }
        def input = envelope.Body.children()[0]
        if (input.name() == 'Query') {
            String code = input.Code.text()
            if (!collections.containsKey(code)) {
                fault(exchange, "Query ${code} does not exist")
                return
            }
            Map<String, List<String>> filter = input.Filter.children().collectEntries { [(it.name()): it.text().split(',') as List] }
            // A query filter keeps a row when each filter field, compared as a string, equals one
            // of the comma-separated values. The real server runs the query's defined SQL instead
            // of filtering stored records.
            def rows = collections[code].findAll { row -> filter.every { k, v -> (row[k] as String) in v } }
            String records = rows.collect { row ->
                '<Record>' + row.collect { k, v -> "<${k}>${XmlUtil.escapeXml(v as String)}</${k}>" }.join() + '</Record>'
            }.join()
            soap(exchange, 200, "<QueryResult xmlns=\"http://www.niku.com/xog/Query\"><Code>${XmlUtil.escapeXml(code)}</Code><Records>${records}</Records></QueryResult>")
        } else if (input.name() == 'NikuDataBus') {
            soap(exchange, 200, writeXog(input))
        } else {
            fault(exchange, "Unknown request ${input.name()}")
        }
    }

    /** Stores each record under the header's object type, keyed by its code or ...ID attribute. */
    private String writeXog(def dataBus) {
        String objectType = dataBus.Header.@objectType.text()
        def records = dataBus.children().findAll { it.name() != 'Header' }.collectMany { it.children().collect() }
        if (!objectType || !records) {
            return xogOutput('FAILURE', 'FATAL', objectType ? 'No records in XOG input' : 'No objectType in XOG header', 0, 0, 0)
        }
        int inserted = 0, updated = 0, skipped = 0
        records.each { record ->
            Map attributes = record.attributes()
            String key = attributes.keySet().find { it == 'code' || it.endsWith('ID') || it.endsWith('Id') || it.endsWith('Code') }
            if (!key) {
                skipped++
                return
            }
            Map stored = collections[objectType].find { it[key] == attributes[key] }
            if (stored) {
                stored.putAll(attributes)
                updated++
            } else {
                create(collections[objectType], attributes)
                inserted++
            }
        }
        return skipped ? xogOutput('SUCCESS', 'WARNING', 'Record without key attribute skipped', inserted, updated, skipped) :
                xogOutput('SUCCESS', null, null, inserted, updated, 0)
    }

    private static String xogOutput(String state, String severity, String description, int inserted, int updated, int failed) {
        String error = severity ? "<ErrorInformation><Severity>${severity}</Severity><Description>${XmlUtil.escapeXml(description)}</Description></ErrorInformation>" : ''
        "<XOGOutput xmlns=\"http://www.niku.com/xog/Output\"><Status state=\"${state}\"/>${error}" +
                "<Statistics totalNumberOfRecords=\"${inserted + updated + failed}\" insertedRecords=\"${inserted}\" updatedRecords=\"${updated}\" failureRecords=\"${failed}\"/></XOGOutput>"
    }

    private static void fault(HttpExchange exchange, String message) {
        soap(exchange, 500, "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>${XmlUtil.escapeXml(message)}</faultstring></soapenv:Fault>")
    }

    private static void soap(HttpExchange exchange, int status, String bodyXml) {
        exchange.responseHeaders.set('Content-Type', 'text/xml;charset=utf-8')
        send(exchange, status, "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>${bodyXml}</soapenv:Body></soapenv:Envelope>")
    }

    // ---------------------------------------------------------------- sessions

    private static String sessionOf(HttpExchange exchange) {
        exchange.requestHeaders.getFirst('authToken') ?:
                exchange.requestHeaders.getFirst('Cookie')?.find(/sessionId=([^;]+)/) { all, id -> id } ?:
                exchange.requestHeaders.getFirst('Authorization')?.find(/Bearer (\S+)/) { all, id -> id }
    }

    private boolean validSession(String sessionId) {
        sessionId && ClarityHost.connect(dbUrl).withCloseable {
            new Sql(it).firstRow('SELECT 1 FROM cmn_sessions WHERE session_id = ?', [sessionId]) != null
        }
    }

    private void deleteSession(String sessionId) {
        ClarityHost.connect(dbUrl).withCloseable { new Sql(it).execute('DELETE FROM cmn_sessions WHERE session_id = ?', [sessionId]) }
    }

    private static void send(HttpExchange exchange, int status, String body) {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        if (!exchange.responseHeaders.containsKey('Content-Type')) {
            exchange.responseHeaders.set('Content-Type', 'application/json')
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8)
        exchange.sendResponseHeaders(status, bytes.length)
        exchange.responseBody.write(bytes)
    }
}
