/*
 * Turns a raw XOG response string into a status plus error text, and lets several results be
 * combined and converted into exceptions. parse classifies empty, EXCEPTION-rooted and normal
 * responses, reading the XOGOutput status and the first ErrorInformation node. merge folds results
 * together and stops calling further steps once a fatal or empty state is reached. throwOnFatal
 * turns those two terminal states into an exception of a class the caller picks.
 */
package de.fenralia.clarity.xog

import groovy.xml.XmlSlurper
import groovy.xml.slurpersupport.GPathResult

class XogResult {
    XogStatus status
    String errorNodeMsg = "" // empty string if everything went ok
    String responseStr = ""
    GPathResult xml = null

    static XogResult parse(String xogResponseStr, List<String> warningsToIgnore = []) {
        if (!xogResponseStr) {
            return new XogResult(status: XogStatus.EMPTY_RESULT)
        }

        // The text is parsed before the EXCEPTION check, so malformed XML throws here instead of
        // producing a result.
        def xogResponseXml = new XmlSlurper().parseText(xogResponseStr)
        if (xogResponseStr.trim().startsWith("<EXCEPTION")) {
            return new XogResult(status: XogStatus.FATAL, xml: xogResponseXml, responseStr: xogResponseStr)
        }

        def xogOutput = xogResponseXml.depthFirst().find { node -> node.name() == "XOGOutput" }

        XogStatus status = XogStatus.toStatus(xogOutput.Status[0].@state.toString())
        def errorNodes = xogOutput.depthFirst().findAll { node -> node.name() == "ErrorInformation" }
        def errorNode = (errorNodes.size() > 0) ? errorNodes[0] : null

        if (errorNode) {
            XogStatus severity = XogStatus.toStatus(errorNode?.Severity[0]?.text())
            String description = errorNode?.Description[0]?.text()

            // A listed warning becomes success only when the overall state is SUCCESS and the
            // error's severity is WARNING; in every other case the error's severity becomes the
            // status.
            if (warningsToIgnore.contains(description) && severity == XogStatus.WARNING && status == XogStatus.SUCCESS) {
                return new XogResult(
                        status: XogStatus.SUCCESS,
                        xml: xogResponseXml,
                        responseStr: xogResponseStr
                )
            }
            def exception = errorNode?.Exception[0]?.text() ?: ''
            return new XogResult(
                    status: severity,
                    errorNodeMsg: "${severity}: ${description} ${exception}",
                    xml: xogResponseXml,
                    responseStr: xogResponseStr
            )
        } else {
            return new XogResult(
                    status: status,
                    xml: xogResponseXml,
                    responseStr: xogResponseStr
            )
        }
    }

    static XogResult initResult() {
        return new XogResult(status: XogStatus.SUCCESS)
    }

    /**
     * The closure runs only when needed; the merged status is the higher of the two by enum
     * declaration order, and xml is not carried over.
     */
    XogResult merge(Closure<XogResult> other) {
        if (this.status == XogStatus.FATAL || this.status == XogStatus.EMPTY_RESULT) {
            return this
        }

        def that = other.call()

        return new XogResult(
                status: [this.status, that.status].max(),
                errorNodeMsg: "${this.errorNodeMsg}; ${that.errorNodeMsg}",
                responseStr: "${this.responseStr}; ${that.responseStr}"
        )
    }

    void throwOnFatal(Class<? extends Exception> exceptionToThrow) {
        if (status == XogStatus.FATAL) {
            // The exception class needs a constructor that takes a single String.
            throw exceptionToThrow.newInstance([errorNodeMsg].toArray())
        }
        if (status == XogStatus.EMPTY_RESULT) {
            throw exceptionToThrow.newInstance(["Empty XOG Result!"].toArray())
        }
    }
}
