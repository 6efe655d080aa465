/*
 * Runs a named query through a SOAP endpoint over HTTP and returns its rows as maps.
 * retrieveQueryRecords calls callQuery, which builds the envelope with createSoapPayload, POSTs it
 * to originUrl plus /niku/xog and then parses the reply. Both originUrl and sessionId are read on
 * every call, so they need to be set beforehand. Transport failures and non-2xx statuses raise
 * QueryEndpointException, while an unparseable body or one lacking QueryResult and Records raises
 * QueryResultException.
 */
package de.fenralia.clarity.query

import de.fenralia.clarity.logging.CommonLogger
import groovy.xml.MarkupBuilder
import groovy.xml.XmlSlurper
import groovy.xml.slurpersupport.GPathResult
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.xml.sax.SAXException

class XogQueryClient {

    String originUrl
    String sessionId

    CommonLogger logger = new CommonLogger(XogQueryClient)


    // Each record becomes a map of its child element names to their texts
    List<Map> retrieveQueryRecords(String queryId, Map<String,List<String>> filter=null) throws QueryEndpointException, QueryResultException {
        GPathResult queryResultXml = callQuery(queryId, filter)
        // A Records element is guaranteed here because readQueryResultXmlFromSoapResponse rejects
        // replies without one; find takes the first in document order.
        GPathResult recordsElem = queryResultXml.depthFirst().find { it.name() == 'Records' }
        // For example, <Row><id>5</id><name>A</name></Row> yields [id:'5', name:'A']. If a row
        // repeats a child name, collectEntries keeps the later text.
        return recordsElem.childNodes().collect {
            it.childNodes().collectEntries { [(it.name()): it.text()] }
        }
    }

    GPathResult callQuery(String queryId, Map<String,List<String>> filter=null) throws QueryEndpointException, QueryResultException {
        String soapEndpointUrl = "${originUrl}/niku/xog"
        String soapAction = "http://www.niku.com/xog/Query/${queryId}"
        def payload = createSoapPayload(queryId, filter)
        def requestBuilder = HttpRequest.newBuilder(new URI(soapEndpointUrl))
                .method('POST', HttpRequest.BodyPublishers.ofString(payload))
                .header('SOAPAction', soapAction)
                .header('Content-Type', 'text/xml;charset="utf-8"')
        def request = requestBuilder.build()

        logger.debug("Sending HTTP POST request with header SOAPAction=${soapAction} to: ${soapEndpointUrl}")
        def clientBuilder = HttpClient.newBuilder()
        HttpResponse response = null
        try {
            // A new HttpClient is built on each call. The original exception is kept in the cause
            // field.
            response = clientBuilder.build().send(request, HttpResponse.BodyHandlers.ofString())
        }
        catch (IOException | InterruptedException | SecurityException e) {
            throw new QueryEndpointException(cause: e)
        }

        int statusCode = response.statusCode()
        // Any status outside 200–299 fails, and so does a 3xx, because the default client does not
        // follow redirects. The response is attached so the caller can inspect it.
        if (!(200 <= statusCode && statusCode < 300)) {
            throw new QueryEndpointException(response: response)
        }

        logger.debug("Successful HTTP POST request with header SOAPAction=${soapAction} to: ${soapEndpointUrl}")
        return readQueryResultXmlFromSoapResponse(response.body())
    }


    private static GPathResult readQueryResultXmlFromSoapResponse(String responseBody) throws QueryResultException {
        GPathResult soapResponseXml = null
        try {
            soapResponseXml = new XmlSlurper().parseText(responseBody)
        }
        catch (IOException | SAXException e) {
            // Only the raw body is kept; the parser exception is discarded.
            throw new QueryResultException(responseBody: responseBody)
        }
        GPathResult queryResultXml = soapResponseXml.depthFirst().find { it.name() == 'QueryResult' }
        // A well-formed reply can still lack QueryResult or Records, so both are checked before
        // returning.
        if (!queryResultXml || !queryResultXml.depthFirst().find { it.name() == 'Records' }) {
            throw new QueryResultException(responseBody: responseBody)
        }
        return queryResultXml
    }


    protected String createSoapPayload(String queryId, Map<String,List<String>> filter=null) {
        StringWriter writer = new StringWriter()
        MarkupBuilder xmlBuilder = new MarkupBuilder(writer)

        xmlBuilder.'SOAP-ENV:Envelope'('xmlns:SOAP-ENV':'http://schemas.xmlsoap.org/soap/envelope/',
                'xmlns:xsi':'http://www.w3.org/1999/XMLSchema-instance',
                'xmlns:xsd':'http://www.w3.org/1999/XMLSchema',
                'xmlns:xog':'http://www.niku.com/xog/Query') {
            'SOAP-ENV:Header' {
                'SOAP-ENV:Auth' {
                    'SOAP-ENV:SessionID' (sessionId)
                }
            }
            'SOAP-ENV:Body' {
                'xog:Query' {
                    'xog:Code' (queryId)
                    // A null or empty map is false in Groovy, so no Filter element is written.
                    if (filter) {
                        'xog:Filter' {
                            // Each key becomes the element name and its values are comma-joined,
                            // so [status:['A','B']] gives <xog:status>A,B</xog:status>.
                            filter.each { k, v ->
                                "xog:${k}"(v.join(','))
                            }
                        }
                    }
                }
            }
        }
        return writer.toString()
    }


    /**
     * Each throw site sets only one of these fields: cause for send failures, response for bad
     * statuses.
     */
    static class QueryEndpointException extends Exception {
        Exception cause = null
        HttpResponse<String> response = null
    }


    static class QueryResultException extends Exception {
        String responseBody
    }

}
