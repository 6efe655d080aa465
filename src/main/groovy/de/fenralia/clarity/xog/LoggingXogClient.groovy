/*
 * Wraps an XOG client so each write goes through XogUtils.execXog and the parsed result is logged
 * before it is returned to the caller. Warning, fatal and empty outcomes are logged at warn level
 * together with the request text; any other status only logs a debug line.
 */
package de.fenralia.clarity.xog

import de.fenralia.clarity.scripting.itdcommon.xog.ITDXogClient
import de.fenralia.clarity.scripting.itdcommon.xog.JXOGClient

import org.apache.logging.log4j.Logger

class LoggingXogClient {

    Logger log
    ITDXogClient xogClient

    /**
     * Without a client argument, a JXOGClient constructed with "admin" is used.
     */
    LoggingXogClient(Logger log, ITDXogClient xogClient = new JXOGClient("admin")) {
        this.log = log
        this.xogClient = xogClient
    }

    XogResult writeXog(String xogRequestStr, List<String> warningsToIgnore = []) {
        XogResult parsedResult = XogUtils.execXog(xogClient, xogRequestStr, warningsToIgnore)
        String xogResponseStr = parsedResult?.responseStr
        this.logWarningOrFatalIfUnsuccessful(parsedResult, xogResponseStr, xogRequestStr)
        return parsedResult
    }

    protected void logWarningOrFatalIfUnsuccessful(XogResult parsedResult, String xogResponseStr, String xogRequest) {
        // A null result or null status matches no case and reaches the default branch.
        switch (parsedResult?.status) {
            case XogStatus.WARNING:
                log.warn("XOG call not successful (${parsedResult?.status}). XOG request:\n${xogRequest}\n=> XOG response:\n${xogResponseStr}\n")
                break
            case XogStatus.FATAL:
                log.warn("XOG call not successful (${parsedResult?.status}). XOG request:\n${xogRequest}\n=> XOG response:\n${xogResponseStr}\n")
                break
            case XogStatus.EMPTY_RESULT:
                log.warn("XOG call not successful (empty response). XOG request:\n${xogRequest}\n")
                break
            default:
                log.debug("XOG: OK")
        }
    }

}
