/*
 * Response of a batch request ('{"d":[...]}'), whose body holds one result per item.
 */
package de.fenralia.clarity.rest

import java.net.http.HttpResponse

class BatchRestResponse extends RestResponse {

    BatchRestResponse(HttpResponse rawResponse) {
        super(rawResponse)
    }
}
