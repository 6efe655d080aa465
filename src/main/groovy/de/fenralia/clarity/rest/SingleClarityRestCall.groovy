/*
 * Wraps each REST request of the parent client so the session is logged out as soon as the request
 * returns, making every call stand alone. Constructors only forward their arguments to the parent.
 */
package de.fenralia.clarity.rest

import de.fenralia.clarity.logging.CommonLogger

import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.sql.Connection

class SingleClarityRestCall extends ClarityRestClient {
    /**
     * Each constructor passes its arguments unchanged to the matching parent constructor, which
     * may throw IllegalStateException.
     */
    SingleClarityRestCall(String username = 'admin', Connection connection = null, CommonLogger logger = null, String baseUrl = null, String sessionId = null) throws IllegalStateException {
        super(username, connection, logger, baseUrl, sessionId)
    }

    SingleClarityRestCall(String username, String baseUrl) throws IllegalStateException {
        super(username, baseUrl)
    }

    SingleClarityRestCall(String username, CommonLogger logger, String baseUrl = null) throws IllegalStateException {
        super(username, logger, baseUrl)
    }

    SingleClarityRestCall(String username, Connection connection, String baseUrl) throws IllegalStateException {
        super(username, connection, baseUrl)
    }

    SingleClarityRestCall(Connection connection, CommonLogger logger = null, String baseUrl = null) throws IllegalStateException {
        super(connection, logger, baseUrl)
    }

    SingleClarityRestCall(Connection connection, String baseUrl) throws IllegalStateException {
        super(connection, baseUrl)
    }

    SingleClarityRestCall(CommonLogger logger, String baseUrl = null) throws IllegalStateException {
        super(logger, baseUrl)
    }

    @Override
    protected RestResponse makeRequest(
            String method,
            String url,
            String payload,
            Map<String, List<String>> headers,
            HttpResponse.BodyHandler bodyHandler,
            HttpRequest.BodyPublisher bodyPublisher
    ) {
        // Callers get the original response and the logout response is discarded; the logout
        // also runs when this call throws.
        try {
            return super.makeRequest(method, url, payload, headers, bodyHandler, bodyPublisher)
        } finally {
            // End the session right after the request
            super.makeRequest('DELETE', '/auth/logout', null, null, null, null)
        }
    }

    /**
     * The empty body means the parent's close logic never runs for this class.
     */
    @Override
    void close() throws Exception {
        // Implementation not needed as we close session after each request
    }
}
