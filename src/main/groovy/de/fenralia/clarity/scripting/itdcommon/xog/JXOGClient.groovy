/*
 * XOG client that gets a session for its user and posts each XOG request as SOAP to the Clarity
 * base URL plus '/niku/xog'. It returns the XML inside the reply's SOAP body; a SOAP fault comes
 * back as an '<EXCEPTION>' element holding the fault text.
 */
package de.fenralia.clarity.scripting.itdcommon.xog

import de.fenralia.clarity.rest.utils.RestUtils
import de.fenralia.clarity.session.ClaritySessionManager
import groovy.xml.XmlSlurper
import groovy.xml.XmlUtil

import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class JXOGClient implements ITDXogClient {

    final String username
    private String sessionId

    JXOGClient(String username) {
        this.username = username
    }

    @Override
    String callXog(String xogRequest) {
        sessionId = sessionId ?: ClaritySessionManager.getNewSessionId(username)
        String body = xogRequest.replaceFirst(/^\s*<\?xml[^>]*\?>/, '')
        String envelope = """<soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/">
<soapenv:Header><soapenv:Auth><soapenv:SessionID>${XmlUtil.escapeXml(sessionId)}</soapenv:SessionID></soapenv:Auth></soapenv:Header>
<soapenv:Body>${body}</soapenv:Body></soapenv:Envelope>"""
        HttpRequest request = HttpRequest.newBuilder(new URI("${RestUtils.getRestBaseUrl()}/niku/xog"))
                .POST(HttpRequest.BodyPublishers.ofString(envelope))
                .header('Content-Type', 'text/xml;charset="utf-8"')
                .build()
        String reply = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()
        def soapBody = new XmlSlurper().parseText(reply).Body
        def fault = soapBody.Fault
        if (fault.size()) {
            return "<EXCEPTION>${XmlUtil.escapeXml(fault.faultstring.text())}</EXCEPTION>"
        }
        return soapBody.children().size() ? XmlUtil.serialize(soapBody.children()[0]) : ''
    }
}
