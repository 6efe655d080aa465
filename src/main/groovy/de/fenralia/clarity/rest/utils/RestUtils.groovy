/*
 * Static helpers that assemble Clarity REST addresses and request bodies. The base URL is resolved
 * from environment variables or the Clarity configuration, the shared PPM_REST path segment both
 * builds full URLs and strips them back to relative paths, and the remaining helpers encode
 * multipart form data and Base64 attachment metadata.
 */
package de.fenralia.clarity.rest.utils

import com.niku.union.config.ConfigurationManager

import groovy.json.JsonOutput

import java.net.http.HttpRequest
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/**
 * Helpers for the Clarity REST API.
 */
class RestUtils {
    /**
     * Returns the REST URL for the given API version, v1 by default.
     */
    static String getRestUrl(String version = 'v1') {

        // A base of B and the default version give B/ppm/rest/v1.
        getRestBaseUrl() + PPM_REST + version
    }


    /**
     * Resolves the base URL from REST_URL, APP_SCH_URL or the Clarity configuration.
     */
    static String getRestBaseUrl() {
        def restUrlEnv = System.getenv('REST_URL')
        def schedulerUrlEnv = System.getenv('APP_SCH_URL')
        // REST_URL wins over APP_SCH_URL, and an empty variable counts as unset under Groovy
        // truth.
        if (restUrlEnv) return restUrlEnv
        if (schedulerUrlEnv) return schedulerUrlEnv
        // Safe navigation makes this null if any link of the configuration chain is null.
        ConfigurationManager?.instance?.properties?.webServer?.schedulerUrl
    }

    /**
     * Removes the REST-API base URL from the given URL to be used in the REST client
     */
    static String removeClarityRestBaseUrl(String url) {
        // The cut skips the prefix, the letter v and exactly one more character, so it assumes a
        // one-digit version: in X/ppm/rest/v1/projects the index is 1, the end is 1 + 11 + 1 = 13
        // and the result is /projects.
        def baseUrlEnd = url.indexOf(PPM_REST) + "${PPM_REST}v".length() + 1
        url.substring(baseUrlEnd)
    }

    /**
     * Builds a multipart/form-data body publisher from the given fields and files.
     */
    static HttpRequest.BodyPublisher bodyPublisherOfMimeMultipartData(Map<String, Object> data, String boundary)
            throws IOException {
        def charset = StandardCharsets.UTF_8
        def byteArrays = new ArrayList<byte[]>()
        byte[] separator = "--$boundary\r\nContent-Disposition: form-data; name=".getBytes(charset)
        // Parts follow the map's iteration order, each opened by the same boundary separator.
        data.each { key, value ->
            byteArrays.add(separator)
            // Path values become file parts with a file name, a probed content type (or
            // application/octet-stream when none is found) and the raw file bytes; all other
            // values are written as their string form.
            if (value instanceof Path) {
                String mimeType = Files.probeContentType(value) ?: 'application/octet-stream'
                byteArrays.add("\"$key\"; filename=\"${value.getFileName()}\"\r\n".getBytes(charset))
                byteArrays.add("Content-Type: $mimeType\r\n\r\n".getBytes(charset))
                byteArrays.add(Files.readAllBytes(value))
                byteArrays.add("\r\n".getBytes(charset))
            } else {
                byteArrays.add("\"$key\"\r\n\r\n$value\r\n".getBytes(charset))
            }
        }
        // The closing boundary ends with two dashes, which marks the end of the multipart body.
        byteArrays.add("--$boundary--\r\n".getBytes(charset))
        HttpRequest.BodyPublishers.ofByteArrays(byteArrays)
    }

    static String buildAttachmentBase64String(String resourceName, Integer objectInstanceId, String attributeApiAlias,
            Integer versionId, Integer fileId) {
        def filesMetaData = [
                attributeCode: attributeApiAlias,
                resourceId   : objectInstanceId,
                versionId    : versionId,
                resourceName: resourceName,
                fileId: fileId
        ]
        // The map literal keeps insertion order, so the JSON keys appear in the order listed
        // before the text is Base64 encoded.
        JsonOutput.toJson(filesMetaData).bytes.encodeBase64().toString()

    }

    /**
     * Carries a slash at both ends, so appending a version directly after it forms a valid path.
     */
    protected static final String PPM_REST = "/ppm/rest/"

}
