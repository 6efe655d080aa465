/*
 * Wraps a Java HTTP response so callers read the status, headers and body and parse the body as
 * JSON or XML. The constructor records the status code and a 2xx success flag once, and every
 * parsing method reads the body afresh from the wrapped response. Each closure overload parses
 * first, then passes the result, and the success flag if the closure declares more than one
 * parameter. jsonMap builds on json, so both share the same fallback from text parsing to parsing
 * the body object directly.
 */
package de.fenralia.clarity.rest

import groovy.json.JsonSlurper
import groovy.transform.stc.ClosureParams
import groovy.transform.stc.FromString
import groovy.xml.XmlSlurper
import groovy.xml.slurpersupport.GPathResult

import java.net.http.HttpResponse

/**
 * This class represents a response from the REST API.
 * It is a wrapper around {@link HttpResponse<T>} and provides some convenience methods.
 * @see HttpResponse<T>
 */
class RestResponse {

    final int statusCode
    final boolean succeeded
    final HttpResponse rawResponse

    RestResponse(HttpResponse rawResponse) {
        this.rawResponse = rawResponse
        this.statusCode = rawResponse.statusCode()
        // Success covers only 2xx codes: 200 and 204 give true, 199 and 300 give false.
        this.succeeded = 200 <= statusCode && statusCode < 300
    }

    Map<String, List<String>> getHeaders() {
        rawResponse.headers().map()
    }

    def getBody() {
        rawResponse.body()
    }

    /**
     * Convenience delegate for body as json, returning any kind; List, String, Number, Map or null
     *
     *
     * @return the bodies content as json data
     */
    def json() {
        def slurper = new JsonSlurper()
        // A null body, or one Groovy treats as false such as an empty string, yields null without
        // parsing.
        if (!body) return null
        try {
            // The body is first parsed as text; if that throws, a String body keeps that error and any
            // other body object goes to parse, whose overload Groovy chooses at runtime, so
            // stream-like bodies still work.
            slurper.parseText(body as String)
        } catch (Exception e) { // ok, not a pure string, lets try fileinputstream
            if (body instanceof String) throw e
            slurper.parse(body)
        }
    }

    /**
     * Convenience delegate for body as json
     *
     * @param f a closure with one or two arguments. First parameter is the json body
     * second is an optional boolean indicating success.
     * Closure can have the json body type as parameter like List, String, Number, Map or null types
     *
     * @return the bodies content as json data, mapped through the given closure
     */

    def <T> T json(@ClosureParams(value=FromString, options=['Object', 'Object, boolean']) f) {
        // A closure with exactly one declared parameter receives only the parsed JSON; any other
        // count receives the JSON and the success flag, so one handler can treat error bodies
        // differently.
        f.parameterTypes.size() == 1 ? f.call(json()) : f.call(json(), succeeded)
    }

    /**
     * Convenience delegate for body as json, return type is {@link Map <String, Object>}
     *
     * @return the parsed json body if its a map,
     * otherwise wraps it in a map ` [value: body]` and returns it
     */
    Map<String, Object> jsonMap() {
        def json = json()
        // Non-map results are wrapped so callers always get a Map: a body of [1,2] becomes [value:
        // [1,2]], and a null or empty body becomes [value: null].
        json instanceof Map ? json : [value: json]
    }

    /**
     * Convenience delegate for body as json - result passed to closure<br>
     * Closure can have either {@code Map<String, Object>} or
     * {@code Map<String, Object>} and {@code boolean} as parameters
     *
     * @param f a closure with one or two arguments. First parameter is the json body
     * second is an optional boolean indicating success
     *
     * @return the bodies content as json data, mapped through the given closure
     */
    def <T> T jsonMap(@ClosureParams(value=FromString,
            options=['Map<String, Object>', 'Map<String, Object>, boolean']) Closure<T> f) {
        f.parameterTypes.size() == 1 ? f.call(jsonMap()) : f.call(jsonMap(), succeeded)
    }

    /**
     * Convenience delegate for body as xml, the body may be a String or InputStream.
     * body is supposed to be something like
     * {@code <response><data id="0">value</data></response>}
     *
     * @return the bodies content as XmlSlurper
     */
    GPathResult xml() {
        def slurper = new XmlSlurper()
        // Same rule as json: a null or Groovy-false body returns null, and a failed text parse
        // falls back to parsing the body object unless it is a String.
        if (!body) return null
        try {
            slurper.parseText(body as String)
        } catch (Exception e) { // ok, not a pure string, lets try fileinputstream
            if (body instanceof String) throw e
            slurper.parse(body)
        }
    }

    /**
     * Convenience delegate for body as xml - result passed to closure
     *
     * @return the bodies content as xml, mapped through the given closure
     */
    def <T> T xml(@ClosureParams(value=FromString, options=['groovy.xml.slurpersupport.GPathResult',
            'groovy.xml.slurpersupport.GPathResult, boolean']) Closure<T> f) {
        f.parameterTypes.size() == 1 ? f.call(xml()) : f.call(xml(), succeeded)
    }

    ClarityPaginatedResponse getPaginatedResponse(ClarityRestClient rc) {
        // The raw response and the client are passed on, not this wrapper, so the status and
        // success values computed here are not reused.
        new ClarityPaginatedResponse(rawResponse, rc)
    }

    ClarityResultItemsResponse getResultItemsResponse(ClarityRestClient rc) {
        new ClarityResultItemsResponse(rawResponse, rc)
    }
}
