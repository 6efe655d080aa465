/*
 * Abstract base for HTTP clients that turns verb-named calls (GET, POST, PUT, PATCH, DELETE) into
 * one abstract request hook that subclasses implement. Every overload fills in missing arguments
 * and funnels down to doMethod. doMethod turns header values into lists of strings, sends an empty
 * payload as no payload, and stores the result in lastResponse before returning it. Map payloads
 * are serialized to JSON text first, and a null map becomes an empty string. The closure variants
 * pass the response to the closure and return whatever the closure returns, so a caller can
 * extract a value in one call.
 */
package de.fenralia.clarity.rest

import de.fenralia.clarity.logging.CommonLogger
import groovy.json.JsonOutput
import groovy.transform.stc.ClosureParams
import groovy.transform.stc.SimpleType
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Subclasses supply the actual transport through makeRequest. The verb methods here only build
 * arguments and never touch the network themselves.
 */
abstract class RestClientBase {

	protected CommonLogger logger

	protected String baseUrl
	/**
	 * Holds the response of the most recent request made through doMethod. Each new request of any
	 * verb overwrites it, including the closure variants.
	 */
	protected RestResponse lastResponse

	/**
	 * Transport hook called only from doMethod. It receives headers already converted to lists of
	 * strings, or null when no headers were given. It receives a payload that is null, never an
	 * empty string, when there is no body. The body publisher is null whenever a shorthand
	 * overload was used.
	 */
	protected abstract RestResponse makeRequest(
		String method,
		String url,
		String payload,
		Map<String, List<String>> headers,
		HttpResponse.BodyHandler bodyHandler,
		HttpRequest.BodyPublisher bodyPublisher
	)

	/**
	 * Returns null until the first request has completed through doMethod. Groovy property syntax
	 * such as client.lastResponse resolves to this getter.
	 */
	RestResponse getLastResponse() {
		lastResponse
	}

	/**
	 * Groovy generates the shorter signatures from these default values. A call with only method
	 * and url therefore sends no payload and no headers, reads the body as a String, and passes a
	 * null publisher.
	 */
	protected RestResponse doMethod(
		String method,
		String url,
		String payload = null,
		Map<String, Object> headers = null,
		HttpResponse.BodyHandler bodyHandler = HttpResponse.BodyHandlers.ofString(),
		HttpRequest.BodyPublisher bodyPublisher = null
	) {
		// every header value becomes a list of strings
		Map h = headers?.collectEntries {k, v ->
			switch (v) {
				// A plain String header such as Accept: application/json becomes the one-element
				// list [application/json].
				case String:
					return [(k): [v]]
				// A list keeps its order and every element is converted with toString. For
				// example, [1, 2] becomes the list of strings 1 and 2, which lets one header carry
				// several values.
				case List:
					return [(k): v.collect { it.toString() }]
				// Any other value reaches this branch, including a GString such as an interpolated
				// token, because a GString is not a java.lang.String. For example, the Integer 5
				// becomes the list holding the string 5.
				default:
					return [(k): [v.toString()]]
			}
		}

		// an empty payload is sent as no payload
		lastResponse = makeRequest(method, url, payload != '' ? payload : null, h, bodyHandler, bodyPublisher)
	}

	/**
	 * Appends the query map to the URL as key=value pairs joined by an ampersand. Keys and values
	 * are inserted as given, with no encoding, and the request has no body.
	 */
	RestResponse GET(String url, Map<String, Object> queryParams = null, Map<String, Object> headers = null, HttpResponse.BodyHandler bodyHandler = HttpResponse.BodyHandlers.ofString()) {
		// A null map leaves this null, and an empty map yields an empty string. Both are falsy, so
		// the URL is then used unchanged.
		def queryParamsString = queryParams?.collect{ k, v ->
			"$k=${v.toString()}"
		}?.join('&')

		// Chooses the separator by whether the URL already has a query string. For example,
		// api/items with [limit: 10] gives api/items?limit=10, while api/items?a=1 gives
		// api/items?a=1&limit=10.
		def separator = url.contains('?') ? '&' : '?'
		def urlWithParams = queryParamsString ? url + separator + queryParamsString : url
		// GET always passes a null payload and no body publisher to doMethod.
		doMethod('GET', urlWithParams, null, headers, bodyHandler)
	}

	<T> T GET(String url, Map<String, Object> queryParams, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		// The response is also kept in lastResponse, so the closure's return value can differ from
		// what getLastResponse yields afterwards.
		f(GET(url, queryParams, headers, bodyHandler))
	}

	/**
	 * Full POST form that every other POST overload reaches, either directly or through the Map
	 * form below.
	 */
	RestResponse POST(String url, String payload, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, HttpRequest.BodyPublisher bodyPublisher) {
		doMethod('POST', url, payload, headers, bodyHandler, bodyPublisher)
	}

	RestResponse POST(String url, Map payloadToJson, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, HttpRequest.BodyPublisher bodyPublisher){
		// Serializes the map with JsonOutput, so [name: 'a'] is sent as the JSON text
		// {"name":"a"}. No Content-Type header is added here, so any such header must come in the
		// headers map. A null map becomes an empty string, which doMethod then sends as no
		// payload.
		POST(url, payloadToJson != null ? JsonOutput.toJson(payloadToJson) : '', headers, bodyHandler, bodyPublisher)
	}

	<T> T POST(String url, String payload, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, HttpRequest.BodyPublisher bodyPublisher, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		// Runs the request first and then the closure on its response, returning the closure's
		// result.
		f(POST(url, payload, headers, bodyHandler, bodyPublisher))
	}

	<T> T POST(String url, Map payloadToJson, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, HttpRequest.BodyPublisher bodyPublisher, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		// Same JSON conversion as the non-closure Map form, then delegates to the String closure
		// variant.
		POST(url, payloadToJson != null ? JsonOutput.toJson(payloadToJson) : '', headers, bodyHandler, bodyPublisher, f)
	}

	/**
	 * PUT mirrors POST overload for overload: a String payload goes straight to doMethod, and Map
	 * payloads are turned into JSON first.
	 */
	RestResponse PUT(String url, String payload, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, HttpRequest.BodyPublisher bodyPublisher) {
		doMethod('PUT', url, payload, headers, bodyHandler, bodyPublisher)
	}

	RestResponse PUT(String url, Map payloadToJson, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, HttpRequest.BodyPublisher bodyPublisher){
		// A null map becomes an empty string here, and doMethod then sends it as no body.
		PUT(url, payloadToJson != null ? JsonOutput.toJson(payloadToJson) : '', headers, bodyHandler, bodyPublisher)
	}

	<T> T PUT(String url, String payload, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, HttpRequest.BodyPublisher bodyPublisher, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		f(PUT(url, payload, headers, bodyHandler, bodyPublisher))
	}

	<T> T PUT(String url, Map payloadToJson, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, HttpRequest.BodyPublisher bodyPublisher, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		PUT(url, payloadToJson != null ? JsonOutput.toJson(payloadToJson) : '', headers, bodyHandler, bodyPublisher, f)
	}

	/**
	 * PATCH follows the same pattern as POST and PUT, differing only in the method name passed to
	 * doMethod.
	 */
	RestResponse PATCH(String url, String payload, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, HttpRequest.BodyPublisher bodyPublisher) {
		doMethod('PATCH', url, payload, headers, bodyHandler, bodyPublisher)
	}

	RestResponse PATCH(String url, Map payloadToJson, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, HttpRequest.BodyPublisher bodyPublisher){
		// Map payloads are converted to JSON text before reaching the String form.
		PATCH(url, payloadToJson != null ? JsonOutput.toJson(payloadToJson) : '', headers, bodyHandler, bodyPublisher)
	}

	<T> T PATCH(String url, String payload, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, HttpRequest.BodyPublisher bodyPublisher, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		f(PATCH(url, payload, headers, bodyHandler, bodyPublisher))
	}

	<T> T PATCH(String url, Map payloadToJson, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, HttpRequest.BodyPublisher bodyPublisher, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		PATCH(url, payloadToJson != null ? JsonOutput.toJson(payloadToJson) : '', headers, bodyHandler, bodyPublisher, f)
	}

	/**
	 * DELETE also accepts a payload, so a body can be sent with it when a server requires one.
	 */
	RestResponse DELETE(String url, String payload, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, HttpRequest.BodyPublisher bodyPublisher) {
		doMethod('DELETE', url, payload, headers, bodyHandler, bodyPublisher)
	}

	RestResponse DELETE(String url, Map payloadToJson, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, HttpRequest.BodyPublisher bodyPublisher){
		// A null map still produces a DELETE without a body, through the empty-string rule in
		// doMethod.
		DELETE(url, payloadToJson != null ? JsonOutput.toJson(payloadToJson) : '', headers, bodyHandler, bodyPublisher)
	}

	<T> T DELETE(String url, String payload, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, HttpRequest.BodyPublisher bodyPublisher, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		f(DELETE(url, payload, headers, bodyHandler, bodyPublisher))
	}

	<T> T DELETE(String url, Map payloadToJson, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, HttpRequest.BodyPublisher bodyPublisher, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		DELETE(url, payloadToJson != null ? JsonOutput.toJson(payloadToJson) : '', headers, bodyHandler, bodyPublisher, f)
	}

	<T> T GET(String url, Map<String, Object> queryParams, Map<String, Object> headers, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		// Closure shorthands for GET default the body handler to ofString. Omitted query
		// parameters and headers stay null, so the URL and the headers are left as given.
		GET(url, queryParams, headers, HttpResponse.BodyHandlers.ofString(), f)
	}

	<T> T GET(String url, Map<String, Object> queryParams, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		GET(url, queryParams, null, HttpResponse.BodyHandlers.ofString(), f)
	}

	<T> T GET(String url, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		// For example, GET(url) { it } returns the response unchanged, the same as the non-closure
		// form.
		GET(url, null, null, HttpResponse.BodyHandlers.ofString(), f)
	}

	/**
	 * The shorthands below fill in ofString as the body handler and a null publisher, then call
	 * the full five-argument form.
	 */
	RestResponse POST(String url, String payload, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler) {
		POST(url, payload, headers, bodyHandler, null)
	}

	RestResponse POST(String url, String payload, Map<String, Object> headers) {
		POST(url, payload, headers, HttpResponse.BodyHandlers.ofString(), null)
	}

	RestResponse POST(String url, String payload) {
		POST(url, payload, null, HttpResponse.BodyHandlers.ofString(), null)
	}

	RestResponse POST(String url) {
		// The cast is needed because a bare null matches both the String and the Map overloads.
		// Casting selects the String path, which sends no body.
		POST(url, (String) null, null, HttpResponse.BodyHandlers.ofString(), null)
	}

	/**
	 * Map shorthands keep the payload as a map, so the JSON conversion still happens in the full
	 * Map form.
	 */
	RestResponse POST(String url, Map payloadToJson, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler) {
		POST(url, payloadToJson, headers, bodyHandler, null)
	}

	RestResponse POST(String url, Map payloadToJson, Map<String, Object> headers) {
		POST(url, payloadToJson, headers, HttpResponse.BodyHandlers.ofString(), null)
	}

	RestResponse POST(String url, Map payloadToJson) {
		POST(url, payloadToJson, null, HttpResponse.BodyHandlers.ofString(), null)
	}

	<T> T POST(String url, String payload, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		// Closure shorthands pass a null publisher and keep the closure as the last argument,
		// which lets callers use Groovy's trailing-closure syntax.
		POST(url, payload, headers, bodyHandler, null, f)
	}

	<T> T POST(String url, String payload, Map<String, Object> headers, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		POST(url, payload, headers, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	<T> T POST(String url, String payload, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		POST(url, payload, null, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	<T> T POST(String url, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		// The String cast again steers a body-less call away from the Map overload.
		POST(url, (String) null, null, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	<T> T POST(String url, Map payloadToJson, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		// Delegates to the six-argument Map closure form, which converts the map to JSON.
		POST(url, payloadToJson, headers, bodyHandler, null, f)
	}

	<T> T POST(String url, Map payloadToJson, Map<String, Object> headers, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		POST(url, payloadToJson, headers, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	<T> T POST(String url, Map payloadToJson, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		POST(url, payloadToJson, null, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	/**
	 * PUT shorthands default the body handler to ofString and the publisher to null, exactly like
	 * the POST ones.
	 */
	RestResponse PUT(String url, String payload, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler) {
		PUT(url, payload, headers, bodyHandler, null)
	}

	RestResponse PUT(String url, String payload, Map<String, Object> headers) {
		PUT(url, payload, headers, HttpResponse.BodyHandlers.ofString(), null)
	}

	RestResponse PUT(String url, String payload) {
		PUT(url, payload, null, HttpResponse.BodyHandlers.ofString(), null)
	}

	RestResponse PUT(String url) {
		// The cast selects the String overload so that the PUT carries no body.
		PUT(url, (String) null, null, HttpResponse.BodyHandlers.ofString(), null)
	}

	RestResponse PUT(String url, Map payloadToJson, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler) {
		PUT(url, payloadToJson, headers, bodyHandler, null)
	}

	RestResponse PUT(String url, Map payloadToJson, Map<String, Object> headers) {
		PUT(url, payloadToJson, headers, HttpResponse.BodyHandlers.ofString(), null)
	}

	RestResponse PUT(String url, Map payloadToJson) {
		PUT(url, payloadToJson, null, HttpResponse.BodyHandlers.ofString(), null)
	}

	<T> T PUT(String url, String payload, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		PUT(url, payload, headers, bodyHandler, null, f)
	}

	<T> T PUT(String url, String payload, Map<String, Object> headers, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		PUT(url, payload, headers, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	<T> T PUT(String url, String payload, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		PUT(url, payload, null, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	<T> T PUT(String url, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		// A body-less PUT with a closure, where the String cast again resolves the null-payload
		// ambiguity.
		PUT(url, (String) null, null, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	<T> T PUT(String url, Map payloadToJson, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		PUT(url, payloadToJson, headers, bodyHandler, null, f)
	}

	<T> T PUT(String url, Map payloadToJson, Map<String, Object> headers, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		PUT(url, payloadToJson, headers, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	<T> T PUT(String url, Map payloadToJson, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		PUT(url, payloadToJson, null, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	/**
	 * PATCH shorthands repeat the same defaults: an ofString body handler and no body publisher.
	 */
	RestResponse PATCH(String url, String payload, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler) {
		PATCH(url, payload, headers, bodyHandler, null)
	}

	RestResponse PATCH(String url, String payload, Map<String, Object> headers) {
		PATCH(url, payload, headers, HttpResponse.BodyHandlers.ofString(), null)
	}

	RestResponse PATCH(String url, String payload) {
		PATCH(url, payload, null, HttpResponse.BodyHandlers.ofString(), null)
	}

	RestResponse PATCH(String url) {
		// Casting null to String chooses the String overload, so the PATCH is sent without a body.
		PATCH(url, (String) null, null, HttpResponse.BodyHandlers.ofString(), null)
	}

	RestResponse PATCH(String url, Map payloadToJson, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler) {
		PATCH(url, payloadToJson, headers, bodyHandler, null)
	}

	RestResponse PATCH(String url, Map payloadToJson, Map<String, Object> headers) {
		PATCH(url, payloadToJson, headers, HttpResponse.BodyHandlers.ofString(), null)
	}

	RestResponse PATCH(String url, Map payloadToJson) {
		PATCH(url, payloadToJson, null, HttpResponse.BodyHandlers.ofString(), null)
	}

	<T> T PATCH(String url, String payload, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		PATCH(url, payload, headers, bodyHandler, null, f)
	}

	<T> T PATCH(String url, String payload, Map<String, Object> headers, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		PATCH(url, payload, headers, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	<T> T PATCH(String url, String payload, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		PATCH(url, payload, null, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	<T> T PATCH(String url, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		// The String cast picks the String closure overload for a PATCH without a body.
		PATCH(url, (String) null, null, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	<T> T PATCH(String url, Map payloadToJson, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		PATCH(url, payloadToJson, headers, bodyHandler, null, f)
	}

	<T> T PATCH(String url, Map payloadToJson, Map<String, Object> headers, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		PATCH(url, payloadToJson, headers, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	<T> T PATCH(String url, Map payloadToJson, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		PATCH(url, payloadToJson, null, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	/**
	 * DELETE shorthands fill the same defaults as the other verbs and may still carry a payload.
	 */
	RestResponse DELETE(String url, String payload, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler) {
		DELETE(url, payload, headers, bodyHandler, null)
	}

	RestResponse DELETE(String url, String payload, Map<String, Object> headers) {
		DELETE(url, payload, headers, HttpResponse.BodyHandlers.ofString(), null)
	}

	RestResponse DELETE(String url, String payload) {
		DELETE(url, payload, null, HttpResponse.BodyHandlers.ofString(), null)
	}

	RestResponse DELETE(String url) {
		// A plain DELETE(url) takes this path, and the cast keeps it from resolving to the Map
		// overload.
		DELETE(url, (String) null, null, HttpResponse.BodyHandlers.ofString(), null)
	}

	RestResponse DELETE(String url, Map payloadToJson, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler) {
		DELETE(url, payloadToJson, headers, bodyHandler, null)
	}

	RestResponse DELETE(String url, Map payloadToJson, Map<String, Object> headers) {
		DELETE(url, payloadToJson, headers, HttpResponse.BodyHandlers.ofString(), null)
	}

	RestResponse DELETE(String url, Map payloadToJson) {
		DELETE(url, payloadToJson, null, HttpResponse.BodyHandlers.ofString(), null)
	}

	<T> T DELETE(String url, String payload, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		DELETE(url, payload, headers, bodyHandler, null, f)
	}

	<T> T DELETE(String url, String payload, Map<String, Object> headers, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		DELETE(url, payload, headers, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	<T> T DELETE(String url, String payload, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		DELETE(url, payload, null, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	<T> T DELETE(String url, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		// A body-less DELETE with a closure, where the String cast again resolves the overload
		// choice.
		DELETE(url, (String) null, null, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	<T> T DELETE(String url, Map payloadToJson, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		DELETE(url, payloadToJson, headers, bodyHandler, null, f)
	}

	<T> T DELETE(String url, Map payloadToJson, Map<String, Object> headers, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		DELETE(url, payloadToJson, headers, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	<T> T DELETE(String url, Map payloadToJson, @ClosureParams(value = SimpleType, options = "de.fenralia.clarity.rest.RestResponse") Closure<T> f) {
		// The map is turned into JSON by the six-argument Map form, and a null map yields a DELETE
		// without a body.
		DELETE(url, payloadToJson, null, HttpResponse.BodyHandlers.ofString(), null, f)
	}
}
