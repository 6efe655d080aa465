/*
 * Wraps the JDK HttpClient for a Clarity PPM REST API whose endpoints live under the base URL plus
 * /ppm/rest/ plus a version, and authenticates every call with a session id held by the instance.
 * The constructor resolves the base URL and session id once. The verb methods inherited from
 * RestClientBase reach makeRequest, which builds the request with auth and JSON headers, sends it,
 * and wraps the answer as a plain or batch response depending on the JSON payload. The many GET,
 * GET_Paginated, GET_ResultItems and PUT_AS_PATCH overloads only fill in defaults or wrap a
 * closure before funnelling into a few core methods. Attachment upload and delete go through
 * /virtual/attachments, and close() logs out, so a try-with-resources block ends the server
 * session.
 */
package de.fenralia.clarity.rest

import de.fenralia.clarity.logging.CommonLogger
import de.fenralia.clarity.rest.utils.RestUtils
import de.fenralia.clarity.session.ClaritySessionManager

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovy.transform.stc.ClosureParams
import groovy.transform.stc.SimpleType

import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.sql.Connection

class ClarityRestClient extends RestClientBase implements AutoCloseable {

	/**
	 * GET checks query parameter names against this list but only logs a warning. Unknown names
	 * such as 'foo' are still sent to the server unchanged.
	 */
	static final ALLOWED_QUERY_PARAMETERS = ['offset', 'limit', 'sort', 'fields', 'filter', 'links', 'expand', 'tsvParams']

	/**
	 * The REST version used for requests
	 */
	String clarityRestVersion = 'v1'

	/**
	 * Controls whether Exceptions during rest call should be caught and logged as error or re-thrown
	 * default: true (i.e. catch and log the exception)
	 */
	boolean catchExceptionsDuringRequest = true

	/**
	 * Fixed path segment placed between the instance base URL and the REST version inside
	 * clarityBaseUrl.
	 */
	protected static final String PPM_REST = '/ppm/rest/'

	/**
	 * Conditional base url up to rest version. Evaluated lazily after creation of class (so clarityRestVersion can be set afterwards)
	 */
	protected final GString clarityBaseUrl = "${ -> baseUrl}${PPM_REST}${ -> clarityRestVersion}"

	/**
	 * The session id for this client's requests
	 */
	protected String sessionId

	/**
	 * Initializes a Clarity REST Client with the given username. `baseUrl` and `sessionId` are optional.<br/><br/>
	 *
	 * If no `sessionId` is provided, a new one is retrieved from the {@link ClaritySessionManager} for the given username and connection.<br/><br/>
	 *
	 * If no `baseUrl` is provided, it is determined via {@link RestUtils#getRestBaseUrl}.
	 * Throws an `IllegalStateException` if no `baseUrl` can be found.
	 *
	 * @param username : the Clarity username for which the Client is to be used
	 * @param connection : (optional) a database connection or null
	 * @param logger (optional) : the (common) logger; if null, a new one is created
	 * @param baseUrl (optional): the base url of the Clarity instance in the format "http://server:port" -- without trailing slash
	 * @param sessionId (optional): the authentication session token
	 * @throws IllegalStateException if no `baseUrl` can be found
	 */
	ClarityRestClient(String username = 'admin', Connection connection = null, CommonLogger logger = null, String baseUrl = null, String sessionId = null) throws IllegalStateException {
		// The default username 'admin' applies to every constructor below that takes no username.
		this.logger = logger ?: new CommonLogger(ClarityRestClient)

		// 1. base url
		this.baseUrl = baseUrl ?: RestUtils.getRestBaseUrl()
		// This runs before the session id is requested, so a missing base URL aborts construction
		// without opening a session. A null or empty string both count as missing.
		if (!this.baseUrl) {
			throw new IllegalStateException('REST base URL could not be found. Pass `baseUrl` argument, ' +
					'check environment, or make sure Niku ConfigurationManager is available.')
		}

		// 2. session token
		this.sessionId = sessionId ?: ClaritySessionManager.getNewSessionId(username, connection)

	}

	// all constructor combinations

	ClarityRestClient(String username, String baseUrl) throws IllegalStateException {
		// Each delegating constructor forwards to the main one with null for whatever it does not
		// take, so the logger, base URL and session id fall back as described there.
		this(username, null, null, baseUrl, null)
	}

	ClarityRestClient(String username, CommonLogger logger, String baseUrl = null) throws IllegalStateException {
		this(username, null, logger, baseUrl, null)
	}

	ClarityRestClient(String username, Connection connection, String baseUrl) throws IllegalStateException {
		this(username, connection, null, baseUrl, null)
	}

	/**
	 * Connection-first constructors always authenticate as 'admin'.
	 */
	ClarityRestClient(Connection connection, CommonLogger logger = null, String baseUrl = null) throws IllegalStateException {
		this('admin', connection, logger, baseUrl, null)
	}

	ClarityRestClient(Connection connection, String baseUrl) throws IllegalStateException {
		this('admin', connection, null, baseUrl, null)
	}

	/**
	 * With no connection, the session manager is called with a null connection.
	 */
	ClarityRestClient(CommonLogger logger, String baseUrl = null) throws IllegalStateException {
		this('admin', null, logger, baseUrl, null)
	}

	@Override
	protected RestResponse makeRequest(
			String method,
			String url,
			String payload,
			Map<String, List<String>> headers,
			HttpResponse.BodyHandler bodyHandler,
			HttpRequest.BodyPublisher bodyPublisher) {

		def request = buildRequest(method, url, payload, headers, bodyPublisher)
		// A request counts as batch only when the payload parses as JSON with a top-level key 'd'.
		// For example, '{"d":[...]}' yields a BatchRestResponse and '{"code":"X"}' a RestResponse.
		// A null or empty payload yields false, which includes uploads whose body comes from a
		// BodyPublisher.
		def isBatchRequest = !payload ? false : new JsonSlurper().parseText(payload).keySet().contains('d')
		return sendRequest(request, bodyHandler, payload, isBatchRequest)
	}

	private HttpRequest buildRequest(String method, String url, String payload, Map<String, List<String>> headers,
									 HttpRequest.BodyPublisher bodyPublisher) {
		// Normalises the path so it joins the base cleanly: 'projects' and '/projects' both become
		// '/projects'.
		def urlWithLeadingSlash = (url.startsWith('/')) ? url : "/${url}"
		def requestUrl = clarityBaseUrl + urlWithLeadingSlash

		logger?.debug("REST Request: ${method} ${requestUrl}")
		logger?.debug("Headers: ${headers}")
		// The payload goes in through a closure, so its text is only pulled in when the log
		// message is turned into a string.
		logger?.debug("Payload: ${-> payload}")

		// Body precedence is an explicit publisher, then the string payload, then no body. An
		// empty string payload is falsy in Groovy and also gives noBody().
		def bodyPub = bodyPublisher ? bodyPublisher : payload ? HttpRequest.BodyPublishers.ofString(payload) : HttpRequest.BodyPublishers.noBody()

		// The session id is sent twice, as an authToken header and as a sessionId cookie. Both are
		// dropped from the headers logged on failure.
		def requestBuilder = HttpRequest.newBuilder(new URI(requestUrl))
				.method(method, bodyPub)
				.header("authToken", sessionId)
				.header("Accept", "application/json")
				.header('Cookie', 'sessionId=' + sessionId)

		// add content-type header if not explicitly supplied
		if (!headers?.containsKey('Content-Type')){
			// The HttpRequest builder appends headers rather than replacing them. This default is
			// added only when the caller has no key spelled exactly 'Content-Type', which keeps a
			// multipart upload from getting a second content type.
			requestBuilder.header('Content-Type', 'application/json')
		}

		// Each header value list is expanded into repeated headers with the same name, one per
		// value.
		headers.each { k, l -> l.each { v -> requestBuilder.header(k, v) } }

		return requestBuilder.build()
	}

	private RestResponse sendRequest(HttpRequest request, HttpResponse.BodyHandler bodyHandler, String payload,
									 boolean isBatchRequest) {
		try {
			// A new HttpClient is built for each request. Without a body handler, the response
			// body is read as a String.
			HttpResponse httpResponse = HttpClient.newBuilder().build().send(request, bodyHandler ?: HttpResponse.BodyHandlers.ofString())

			logger?.debug("REST response: statusCode = ${httpResponse.statusCode()}; body = \n${httpResponse.body()}")
			// The response is passed on unread; any parsing is left to the response classes.
			return isBatchRequest ? new BatchRestResponse(httpResponse) : new RestResponse(httpResponse)
		}
		catch (Exception e) {
			// the session credentials are left out of the logged headers
			def loggedHeaders = request.headers().map().findAll { k, v -> !(k.equalsIgnoreCase('authToken') || k.equalsIgnoreCase('Cookie')) }
			// When catching is off, the request context is logged at info level and the original
			// exception is re-thrown to the caller.
			if (!catchExceptionsDuringRequest) {
				logger?.info("Request URL: ${request.uri()}, headers: ${loggedHeaders}, payload: ${payload}")
				throw e
			}
			// In the default mode the failure is logged and swallowed, so execution falls through
			// to return null.
			logger?.error("${e.message} (Request URL: ${request.uri()}, Headers: ${loggedHeaders}, Payload: ${payload})", e.getStackTrace())
		}
		// Reached only after a caught exception. Callers, including the closure overloads that
		// pass the result straight into f, then receive null.
		return null
	}

	@Override
	RestResponse GET(String url, Map<String, Object> queryParams, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler) {

		// check parameters used
		def illegalQueryParams = queryParams?.keySet()?.findAll{ it !in ALLOWED_QUERY_PARAMETERS }
		// A null queryParams map makes illegalQueryParams null, so no warning is logged. For
		// [limit: 10, foo: 1], only [foo] is reported.
		if (illegalQueryParams!=null && !illegalQueryParams.empty) {
			logger?.warn("Clarity only allows following query parameters: ${ALLOWED_QUERY_PARAMETERS}, " +
					"but following were used ${illegalQueryParams}. " +
					"Also note: For single resources, only the 'fields' parameter is allowed.")
		}

		// As the last expression, the base class result is what this method returns.
		super.GET(url, queryParams, headers, bodyHandler)
	}

	/**
	 * Does a GET request and executes the closure with the RestResponse as parameter.
	 * Returns whatever the closure returns.
	 *
	 * @See RestClientBase#GET
	 */
	<T> T GET(
			String url,
			Map<String, Object> queryParams,
			Map<String, Object> headers,
			HttpResponse.BodyHandler bodyHandler,
			@ClosureParams(value = SimpleType, options = ["de.fenralia.clarity.rest.RestResponse"]
			) Closure<T> f) {
		// A null body handler is replaced with a String handler before the request. The closure's
		// return value becomes this method's result.
		return f.call(GET(url, queryParams, headers, bodyHandler ?: HttpResponse.BodyHandlers.ofString()))
	}


	/**
	 * Convenience method to execute GET requests with pagination. Returns {@see ClarityPaginatedResponse}.
	 * @param url the resource url to read
	 * @param pageSize the page size
	 * @param queryParams additional query parameters
	 * @param headers additional http headers
	 */
	ClarityPaginatedResponse GET_Paginated(
			String url,
			Integer pageSize,
			Map<String, Object> queryParams,
			Map<String, Object> headers) {
		// pageSize is merged in as 'limit', and Groovy map '+' lets the right side win. For
		// example, queryParams [limit: 5, sort: 'name'] with pageSize 20 sends [limit: 20, sort:
		// 'name']. A null pageSize leaves queryParams as given. The client itself is handed to the
		// paginated response.
		return GET(url, (queryParams ?: [:]) + (pageSize?.with{ [limit: it] } ?: [:]), headers)
				.getPaginatedResponse(this)
	}

	/**
	 * Convenience method to execute GET requests with pagination. Returns {@see ClarityResultItemsResponse}.
	 * @param url the resource url to read
	 * @param pageSize the page size
	 * @param queryParams additional query parameters
	 * @param headers additional http headers
	 */
	ClarityResultItemsResponse GET_ResultItems(
			String url,
			Integer pageSize,
			Map<String, Object> queryParams,
			Map<String, Object> headers) {
		// Builds the query exactly like GET_Paginated, including how pageSize overrides 'limit',
		// but wraps the result as a result-items response.
		return GET(url, (queryParams ?: [:]) + (pageSize?.with { [limit: it] } ?: [:]), headers)
				.getResultItemsResponse(this)
	}

	/**
	 * Does a PUT request with the `x-api-force-patch` header set, so that it is handled as an HTTP PATCH.
	 * The header is added to the given headers map (or a new one if none is given).
	 *
	 * @See RestClientBase#PUT
	 * @return the RestResponse
	 */
	RestResponse PUT_AS_PATCH(
			String url,
			String payload,
			Map<String, Object> headers,
			HttpResponse.BodyHandler bodyHandler,
			HttpRequest.BodyPublisher bodyPublisher) {
		// A non-null headers map is modified in place, so the caller's map keeps the
		// 'x-api-force-patch' entry afterwards. A null map gets a fresh one.
		def headerMap = headers ?: [:]
		headerMap.put('x-api-force-patch', true)
		// The request itself is still sent with the PUT method. Only the extra header requests
		// PATCH handling.
		return doMethod('PUT', url, payload, headerMap, bodyHandler, bodyPublisher)
	}

	/**
	 * Does a PUT request for an HTTP PATCH, builds the JSON body with `JsonOutput` and returns the {@see RestResponse}.
	 *
	 * @See RestClientBase#PUT
	 * @return the RestResponse
	 */
	RestResponse PUT_AS_PATCH(
			String url,
			Map payloadToJson,
			Map<String, Object> headers,
			HttpResponse.BodyHandler bodyHandler,
			HttpRequest.BodyPublisher bodyPublisher) {
		// The map is serialised with JsonOutput, so nested maps and lists become JSON objects and
		// arrays.
		return PUT_AS_PATCH(url, JsonOutput.toJson(payloadToJson), headers, bodyHandler, bodyPublisher)
	}

	/**
	 * Does a PUT request for an HTTP PATCH and executes the closure with the RestResponse as parameter.
	 * Returns whatever the closure returns.
	 *
	 * @See RestClientBase#PUT
	 */
	<T> T PUT_AS_PATCH(
			String url,
			String payload,
			Map<String, Object> headers,
			HttpResponse.BodyHandler bodyHandler,
			HttpRequest.BodyPublisher bodyPublisher,
			@ClosureParams(value = SimpleType, options = ["de.fenralia.clarity.rest.RestResponse"]
			) Closure<T> f) {
		// The closure receives whatever the PUT returned, which is null when a request failure was
		// caught and logged.
		return f.call(PUT_AS_PATCH(url, payload, headers, bodyHandler, bodyPublisher))
	}

	/**
	 * Does a PUT request for an HTTP PATCH, builds the JSON body with JsonOutput and executes the closure with the RestResponse as parameter.
	 * Returns whatever the closure returns.
	 *
	 * @See RestClientBase#PUT
	 */
	<T> T PUT_AS_PATCH(
			String url,
			Map payloadToJson,
			Map<String, Object> headers,
			HttpResponse.BodyHandler bodyHandler,
			HttpRequest.BodyPublisher bodyPublisher,
			@ClosureParams(value = SimpleType, options = ["de.fenralia.clarity.rest.RestResponse"]
			) Closure<T> f) {
		return PUT_AS_PATCH(url, JsonOutput.toJson(payloadToJson), headers, bodyHandler, bodyPublisher, f)
	}

	/**
	 * Does a PUT request with headers for an HTTP PATCH with no body publisher.
	 *
	 * @See RestClientBase#PUT
	 * @return the RestResponse
	 */
	RestResponse PUT_AS_PATCH(String url, String payload, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler) {
		// The cast picks the BodyPublisher overload. A bare null here could also match the
		// overload whose sixth parameter is a Closure.
		return PUT_AS_PATCH(url, payload, headers, bodyHandler, (HttpRequest.BodyPublisher) null)
	}

	/**
	 * Does a PUT request with headers for an HTTP PATCH using standard `ofString` for the body and no body publisher.
	 *
	 * @See RestClientBase#PUT
	 * @return the RestResponse
	 */
	RestResponse PUT_AS_PATCH(String url, String payload, Map<String, Object> headers) {
		// Defaults to a String response body and no body publisher, so the payload string becomes
		// the request body.
		return PUT_AS_PATCH(url, payload, headers, HttpResponse.BodyHandlers.ofString(), (HttpRequest.BodyPublisher) null)
	}

	/**
	 * Does a PUT request with headers for an HTTP PATCH using standard `ofString` for the body and no body publisher.
	 *
	 * @See RestClientBase#PUT
	 */
	RestResponse PUT_AS_PATCH(String url, String payload) {
		// Passes null headers, so PUT_AS_PATCH creates a new map holding only the force-patch
		// header.
		return PUT_AS_PATCH(url, payload, null, HttpResponse.BodyHandlers.ofString(), (HttpRequest.BodyPublisher) null)
	}

	/**
	 * Does a PUT request for an HTTP PATCH, builds the JSON body with `JsonOutput` and returns the {@see RestResponse}.
	 * Uses no body publisher.
	 *
	 * @See RestClientBase#PUT
	 * @return the RestResponse
	 */
	RestResponse PUT_AS_PATCH(String url, Map payloadToJson, Map<String, Object> headers, HttpResponse.BodyHandler bodyHandler) {
		// Same cast as above, needed to choose between the BodyPublisher and Closure overloads for
		// the Map payload.
		return PUT_AS_PATCH(url, payloadToJson, headers, bodyHandler, (HttpRequest.BodyPublisher) null)
	}

	/**
	 * Does a PUT request for an HTTP PATCH, builds the JSON body with `JsonOutput` and returns the {@see RestResponse}.
	 * Handles the response with a string body handler and no body publisher.
	 *
	 * @See RestClientBase#PUT
	 * @return the RestResponse
	 */
	RestResponse PUT_AS_PATCH(String url, Map payloadToJson, Map<String, Object> headers) {
		return PUT_AS_PATCH(url, payloadToJson, headers, HttpResponse.BodyHandlers.ofString(), (HttpRequest.BodyPublisher) null)
	}

	/**
	 * Does a PUT request for an HTTP PATCH, builds the JSON body with `JsonOutput` and returns the {@see RestResponse}.
	 * Handles the response with a string body handler and no body publisher.
	 *
	 * @See RestClientBase#PUT
	 * @return the RestResponse
	 */
	RestResponse PUT_AS_PATCH(String url, Map payloadToJson) {
		return PUT_AS_PATCH(url, payloadToJson, null, HttpResponse.BodyHandlers.ofString(), (HttpRequest.BodyPublisher) null)
	}

	/**
	 * Does a PUT request for an HTTP PATCH with headers and executes the closure with the RestResponse as parameter.
	 * Returns whatever the closure returns.
	 *
	 * @See RestClientBase#PUT
	 */
	<T> T PUT_AS_PATCH(
			String url,
			String payload,
			Map<String, Object> headers,
			HttpResponse.BodyHandler bodyHandler,
			@ClosureParams(value = SimpleType, options = ["de.fenralia.clarity.rest.RestResponse"]
			) Closure<T> f) {
		// The closure-taking overloads from here on only fill in a String body handler, null
		// headers or a null publisher. They end in the six-argument variant matching the payload
		// type.
		return PUT_AS_PATCH(url, payload, headers, bodyHandler, null, f)
	}

	/**
	 * Does a PUT request for an HTTP PATCH with headers and executes the closure with the RestResponse as parameter.
	 * Returns whatever the closure returns.
	 *
	 * @See RestClientBase#PUT
	 */
	<T> T PUT_AS_PATCH(
			String url,
			String payload,
			Map<String, Object> headers,
			@ClosureParams(value = SimpleType, options = ["de.fenralia.clarity.rest.RestResponse"]
			) Closure<T> f) {
		return PUT_AS_PATCH(url, payload, headers, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	/**
	 * Does a PUT request for an HTTP PATCH and executes the closure with the RestResponse as parameter.
	 * Returns whatever the closure returns.
	 *
	 * @See RestClientBase#PUT
	 */
	<T> T PUT_AS_PATCH(
			String url,
			String payload,
			@ClosureParams(value = SimpleType, options = ["de.fenralia.clarity.rest.RestResponse"]
			) Closure<T> f) {
		return PUT_AS_PATCH(url, payload, null, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	/**
	 * Does a PUT request for an HTTP PATCH, builds the JSON body with JsonOutput and executes the closure with the RestResponse as parameter.
	 * Returns whatever the closure returns.
	 *
	 * @See RestClientBase#PUT
	 */
	<T> T PUT_AS_PATCH(
			String url,
			Map payloadToJson,
			Map<String, Object> headers,
			HttpResponse.BodyHandler bodyHandler,
			@ClosureParams(value = SimpleType, options = ["de.fenralia.clarity.rest.RestResponse"]
			) Closure<T> f) {
		return PUT_AS_PATCH(url, payloadToJson, headers, bodyHandler, null, f)
	}

	/**
	 * Does a PUT request for an HTTP PATCH, builds the JSON body with JsonOutput and executes the closure with the RestResponse as parameter.
	 * Returns whatever the closure returns.
	 *
	 * @See RestClientBase#PUT
	 */
	<T> T PUT_AS_PATCH(
			String url,
			Map payloadToJson,
			Map<String, Object> headers,
			@ClosureParams(value = SimpleType, options = ["de.fenralia.clarity.rest.RestResponse"]
			) Closure<T> f) {
		return PUT_AS_PATCH(url, payloadToJson, headers, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	/**
	 * Does a PUT request for an HTTP PATCH, builds the JSON body with JsonOutput and executes the closure with the RestResponse as parameter.
	 * Returns whatever the closure returns.
	 *
	 * @See RestClientBase#PUT
	 */
	<T> T PUT_AS_PATCH(
			String url,
			Map payloadToJson,
			@ClosureParams(value = SimpleType, options = ["de.fenralia.clarity.rest.RestResponse"]
			) Closure<T> f) {
		return PUT_AS_PATCH(url, payloadToJson, null, HttpResponse.BodyHandlers.ofString(), null, f)
	}

	/**
	 * Method to upload a file to an object attribute (ODF data type). You need to provide the object API alias, the instance identifier (dbId),
	 * the attribute of that object to which the file is uploaded and the path to the file that should be uploaded.
	 */
	RestResponse uploadFile(Path filePath, String objectApiAlias, Integer objectInstanceId, String attributeApiAlias) {

		// The form fields identify the target attribute. The Path is passed as 'file' for
		// RestUtils to turn into the file part of the multipart body.
		Map multiPart = [
				resourceId: objectInstanceId,
				resourceName: objectApiAlias,
				resourceType: "ODF",
				attributeName: attributeApiAlias,
				file: filePath
		]

		// The boundary is a random 256-bit number written in decimal, up to 78 digits, so it is
		// unlikely to appear inside the file content.
		String boundary = new BigInteger(256, new Random()).toString()
		// Because this key is exactly 'Content-Type', buildRequest skips its JSON default and the
		// multipart type with its boundary is the only content type sent.
		def headers = ['Content-Type': "multipart/form-data; boundary=${boundary}"]
		def multiPartBodyPublisher = RestUtils.bodyPublisherOfMimeMultipartData(multiPart, boundary)

		// The payload is null and the body comes from the publisher, so makeRequest treats this as
		// a non-batch request.
		return POST('/virtual/attachments/', null, headers, null, multiPartBodyPublisher)
	}

	/**
	 * Method to upload a file to an object attribute (ODF data type). You need to provide the object API alias, the instance identifier (dbId),
	 * the attribute of that object to which the file is uploaded and the path to the file that should be uploaded.
	 * Also passes the RestResponse to a closure to run afterwards with the response to evaluate.
	 */
	<T> T uploadFile(
			Path filePath,
			String objectApiAlias,
			Integer instanceDbId,
			String attributeName,
			@ClosureParams(value = SimpleType, options = ["de.fenralia.clarity.rest.RestResponse"]
			) Closure<T> f) {
		// The closure receives the upload response, or null if the request failed and the
		// exception was caught.
		return f.call(uploadFile(filePath, objectApiAlias, instanceDbId, attributeName))
	}

	/**
	 * Method to delete an uploaded file from an attribute of object.
	 * ResourceName is the name of the object on which the file is saved. Param objectInstanceId is the dbId of the instance,
	 * attributeApiAlias the attribute holding the file, versionId and fileId identify the stored file.
	 */
	RestResponse deleteFile(String resourceName, Integer objectInstanceId, String attributeApiAlias, Integer versionId, Integer fileId) {

		// This map is passed to DELETE as its second argument alongside the attachment path.
		Map payload = [
				resourceType: "ODF",
				attributeName: attributeApiAlias
		]

		// The five identifiers are combined by RestUtils into one Base64 string that is used as a
		// single path segment.
		String attachmentBase64String = RestUtils.buildAttachmentBase64String(resourceName, objectInstanceId,
				attributeApiAlias, versionId, fileId)

		return DELETE("/virtual/attachments/${attachmentBase64String}", payload)
	}

	/**
	 * Call the Clarity logout method. This is done on {@see #close}. Returns the {@see RestResponse}.
	 */
	RestResponse logout() {
		// This call is sent with the client's own session id, so it ends the session this client
		// has been using.
		return DELETE('/auth/logout')
	}

	@Override
	void close() throws Exception {
		// The response from logout is discarded. If catchExceptionsDuringRequest is false, a
		// failed logout throws out of close().
		this.logout()
	}

	// Convenience methods for all versions of GET

	RestResponse GET(
			String url,
			Map<String, Object> queryParams,
			Map<String, Object> headers) {
		// The GET overloads from here on default to a String body handler and null headers or
		// query parameters. They all end in the checked GET above, so the parameter warning still
		// applies.
		return GET(url, queryParams, headers, HttpResponse.BodyHandlers.ofString())
	}

	RestResponse GET(
			String url,
			Map<String, Object> queryParams) {
		return GET(url, queryParams, null, HttpResponse.BodyHandlers.ofString())
	}

	RestResponse GET(
			String url) {
		return GET(url, null, null, HttpResponse.BodyHandlers.ofString())
	}

	<T> T GET(
			String url,
			Map<String, Object> queryParams,
			Map<String, Object> headers,
			@ClosureParams(value = SimpleType, options = ["de.fenralia.clarity.rest.RestResponse"]
			) Closure<T> f) {
		// Delegates to the five-argument closure GET, which calls f with the response.
		return GET(url, queryParams, headers, HttpResponse.BodyHandlers.ofString(), f)
	}

	<T> T GET(
			String url,
			Map<String, Object> queryParams,
			@ClosureParams(value = SimpleType, options = ["de.fenralia.clarity.rest.RestResponse"]
			) Closure<T> f) {
		return GET(url, queryParams, null, HttpResponse.BodyHandlers.ofString(), f)
	}

	<T> T GET(
			String url,
			@ClosureParams(value = SimpleType, options = ["de.fenralia.clarity.rest.RestResponse"]
			) Closure<T> f) {
		return GET(url, null, null, HttpResponse.BodyHandlers.ofString(), f)
	}

	ClarityPaginatedResponse GET_Paginated(
			String url,
			Integer pageSize,
			Map<String, Object> queryParams) {
		// Null headers and, in the shorter variants, null pageSize or queryParams leave the query
		// unchanged apart from the merged limit.
		return GET_Paginated(url, pageSize, queryParams, null)
	}

	ClarityPaginatedResponse GET_Paginated(
			String url,
			Integer pageSize) {
		return GET_Paginated(url, pageSize, null, null)
	}

	ClarityPaginatedResponse GET_Paginated(
			String url) {
		// With no pageSize, the server's default page size applies because no 'limit' parameter is
		// added.
		return GET_Paginated(url, null, null, null)
	}

	ClarityResultItemsResponse GET_ResultItems(
			String url,
			Integer pageSize,
			Map<String, Object> queryParams) {
		return GET_ResultItems(url, pageSize, queryParams, null)
	}

	ClarityResultItemsResponse GET_ResultItems(
			String url,
			Integer pageSize) {
		return GET_ResultItems(url, pageSize, null, null)
	}

	ClarityResultItemsResponse GET_ResultItems(
			String url) {
		// Sends a plain GET with no query parameters and wraps the response as result items.
		return GET_ResultItems(url, null, null, null)
	}
}
