/*
 * Sends HTTP requests with the JDK HttpClient and wraps each reply in a RestResponse. makeRequest
 * joins baseUrl and the path, adds the Authorization header when one was given, and defaults
 * Content-Type to JSON. withSsl stores SslInfo for later requests and returns the client for
 * chaining. If sending fails, the client either logs the error and returns null or rethrows,
 * depending on catchExceptionsDuringRequest.
 */
package de.fenralia.clarity.rest

import de.fenralia.clarity.logging.CommonLogger
import de.fenralia.clarity.rest.utils.SslInfo
import de.fenralia.clarity.rest.utils.SslUtils

import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * REST client with an optional Authorization header and optional SSL setup.
 */
class CustomRestClient extends RestClientBase {
	
	/**
	 * When false, a failed send is logged at info level and rethrown, instead of being logged as
	 * an error with null returned.
	 */
	boolean catchExceptionsDuringRequest = true
	
	protected SslInfo sslInfo
	protected String authHeaderValue
	
	CustomRestClient(String baseUrl, String authHeaderValue=null, CommonLogger logger=null) {
		this.baseUrl = baseUrl
		this.authHeaderValue = authHeaderValue
		this.logger = logger ?: new CommonLogger(CustomRestClient.class)
	}

	@Override
	protected RestResponse makeRequest(String method, String url,
		 String payload, Map<String,List<String>> headers, HttpResponse.BodyHandler bodyHandler,
		 HttpRequest.BodyPublisher bodyPublisher) {

		// This is a plain string join, so a baseUrl ending in '/rest' plus '/projects' gives
		// '/rest/projects'.
		def requestUrl = baseUrl + url
		
		logger?.debug("Request: $method $requestUrl")
		logger?.debug("Headers: $headers")
		logger?.debug("Payload: ${-> payload}")

		// An explicit publisher wins; otherwise a non-empty payload is sent as a string, and a
		// null or empty one sends no body.
		def bodyPub = bodyPublisher ?: (payload ? HttpRequest.BodyPublishers.ofString(payload)
				: HttpRequest.BodyPublishers.noBody())

		def requestBuilder = HttpRequest.newBuilder(new URI(requestUrl))
				.method(method, bodyPub)
				
		if (authHeaderValue)
			requestBuilder.header "Authorization", authHeaderValue
				
		// Only an exact 'Content-Type' key suppresses the JSON default; a key with other casing
		// adds a second value.
		if (!headers?.containsKey('Content-Type'))
			requestBuilder.header "Content-Type", "application/json"
			
		headers?.each {k, l -> l.each {v -> requestBuilder.header(k,v)}}
		
		def request = requestBuilder.build()
		
		try {
			// A new client is built for each request, so a later withSsl call takes effect on the
			// next request.
			def clientBuilder = HttpClient.newBuilder()
			if (sslInfo)
				clientBuilder.sslContext(SslUtils.initSslContext(sslInfo))
			
			HttpResponse httpResponse = clientBuilder.build()
				.send(request, bodyHandler ?: HttpResponse.BodyHandlers.ofString())
		
			logger?.debug(
				"REST response: statusCode = ${httpResponse.statusCode()}; body = \n${httpResponse.body()}")
			
			return new RestResponse(httpResponse)
		} catch(Exception e) {
			// the Authorization header is left out of the logged headers
			def loggedHeaders = request.headers().map().findAll { k, v -> !'Authorization'.equalsIgnoreCase(k) }
			if (!catchExceptionsDuringRequest) {
				logger?.info("Request URL: $requestUrl; Headers: $loggedHeaders; payload: $payload")
				throw e
			} 
			logger?.error("${e.message} (Request URL: $requestUrl; Headers: $loggedHeaders; Payload: $payload)", e.getStackTrace())
		}
			
		return null
		
	}

	CustomRestClient withSsl(SslInfo sslInfo) {
		this.sslInfo = sslInfo
		return this
	}
	
	CustomRestClient withSsl(String keyStoreType, String keyStoreFilePath,
		String keyStorePassword, String trustStoreType,
		String trustStoreFilePath, String trustStorePassword,
		String sslProtocol='TLSv1.3') {
		
		this.sslInfo = new SslInfo(
			sslProtocol: sslProtocol,
			keyStoreType: keyStoreType,
			keyStoreFilePath: keyStoreFilePath,
			keyStorePassword: keyStorePassword,
			trustStoreType: trustStoreType,
			trustStoreFilePath: trustStoreFilePath,
			trustStorePassword: trustStorePassword)
			
		return this
	}
	
}
