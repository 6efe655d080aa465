/*
 * Walks a chain of paged Clarity REST results. The first page is the response passed to the
 * constructor. Each later page is fetched with a GET on the current page's '_next' URL, after the
 * base URL is removed from it. Iteration stops at a page that did not succeed or that has no
 * '_next'.
 */
package de.fenralia.clarity.rest

import de.fenralia.clarity.rest.utils.RestUtils

import java.net.http.HttpResponse

class ClarityPaginatedResponse implements Iterator<RestResponse> {
	
	protected ClarityRestClient restClient
	protected RestResponse current

	// -1 until the first page has been handed out
	protected int pageCount = -1

	ClarityPaginatedResponse(HttpResponse rawResponse, ClarityRestClient rc) {
		this.restClient = rc
		this.current = new RestResponse(rawResponse)
	}

	@Override
	RestResponse next() {
		if (!hasNext())
			throw new NoSuchElementException()
		// The first call returns the constructor's page without a request; only later calls fetch.
		if (pageCount == -1)
			pageCount++
		else {
			String nextUrl = RestUtils.removeClarityRestBaseUrl(nextUrlFromResult())
			current = restClient.GET(nextUrl)
			pageCount++
		}
		
		return current
	}
	
	@Override
	boolean hasNext() {
		return current?.succeeded && (pageCount == -1 || nextUrlFromResult() != null)
	}
	
	private nextUrlFromResult() {
		return current.jsonMap()['_next']
	}
	
}
