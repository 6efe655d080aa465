/*
 * Flattens paged results into one stream of items. It iterates each page's '_results' list, and
 * when that list runs out it pulls the next page from a ClarityPaginatedResponse built from the
 * first response.
 */
package de.fenralia.clarity.rest

import java.net.http.HttpResponse

class ClarityResultItemsResponse implements Iterator<Object> {
	
	protected ClarityPaginatedResponse paginatedResponse
	protected RestResponse currentPage	
	protected Iterator currentResults

	ClarityResultItemsResponse(HttpResponse rawResponse, ClarityRestClient rc) {
		this.paginatedResponse = new ClarityPaginatedResponse(rawResponse, rc)
	}

	@Override
	Object next() {
		if (!hasNext())
			throw new NoSuchElementException()
		return currentResults.next()
	}
	
	@Override
	boolean hasNext() {
		// Pages are taken until one has results, so an empty page gives no items.
		while (!currentResults?.hasNext() && paginatedResponse.hasNext()) {
			this.currentPage = paginatedResponse.next()
			this.currentResults = currentPage.json()['_results'].iterator()
		}
		return currentResults != null && currentResults.hasNext()
	}
	
}
