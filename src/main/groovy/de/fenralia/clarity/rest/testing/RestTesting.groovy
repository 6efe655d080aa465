/*
 * Builds a RestResponse backed by a Mockito mock, so scripts can be tested without a server; only
 * the status code and body are stubbed.
 */
package de.fenralia.clarity.rest.testing

import de.fenralia.clarity.rest.RestResponse

import org.mockito.Mockito

import java.net.http.HttpResponse

/**
 * Class for setting up your script for testing.
 */
class RestTesting {
    /**
     * The defaulted first parameter can be left out: mockRestResponse('x') gives status 200 and a
     * succeeded response.
     */
    static <T> RestResponse mockRestResponse(int status = 200, T body) {
        HttpResponse mockedHttpResponse = Mockito.mock(HttpResponse)
        Mockito.when(mockedHttpResponse.statusCode()).thenReturn(status)
        Mockito.when(mockedHttpResponse.body()).thenReturn(body)
        new RestResponse(mockedHttpResponse)
    }
}
