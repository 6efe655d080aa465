/*
 * Provides static helpers for XOG work: picking a client from a script binding, sending a request
 * string and parsing the reply into an XogResult, and formatting dates in the XOG timestamp
 * pattern. setupXogClient yields the client that execXog then requires. execXog passes the raw
 * response to XogResult.parse, together with the warnings to drop. Each thread formats dates with
 * its own formatter instance.
 */
package de.fenralia.clarity.xog

import de.fenralia.clarity.scripting.itdcommon.xog.ITDXogClient
import de.fenralia.clarity.scripting.itdcommon.xog.JXOGClient

import java.text.SimpleDateFormat

/**
 * Static methods for XOG parsing and handling.
 * Use it with
 * xog.execXog(xogClient, xogString)
 */
class XogUtils {
    /** Constant for XOG formatting: The format of dates' strings used in XOGs. */
    static final String XOG_DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss"

    /** Constant for XOG formatting: The used date formatter instance, one per thread. */
    private static final ThreadLocal<SimpleDateFormat>  XOG_DATE_FORMAT = ThreadLocal.withInitial { new SimpleDateFormat(XOG_DATE_FORMAT_STRING) }

    /**
     * Tries to get the first xogClient present in variables ('adminXogClient' or 'xogClient').
     * If no instance can be found, a new one will be created using admin-rights.
     * @param binding the binding to check
     * @return the xogClient
     */
    static ITDXogClient setupXogClient(Binding binding) {
        // adminXogClient is checked first, so it wins when both variables are bound; the value is
        // coerced to ITDXogClient with as.
        if (binding.variables.containsKey("adminXogClient")) { return binding.variables.get("adminXogClient") as ITDXogClient }
        if (binding.variables.containsKey("xogClient")) { return binding.variables.get("xogClient") as ITDXogClient }
        // Create new admin instance.
        return new JXOGClient("admin")
    }

    /**
     * Executes the given xog and parses it into the internal XOG class.
     * @param xogClient client to be used
     * @param xogRequestStr xog request string
     * @param warningsToIgnore will remove these warnings from result
     * @return xog response object
     */
    static XogResult execXog(ITDXogClient xogClient, String xogRequestStr, List<String> warningsToIgnore = []) {
        // By Groovy truth a null client fails here, so the error is raised before any request is
        // sent.
        if (!xogClient) {
            throw new NullPointerException("No xogClient given.")
        }

        // Execute xog.
        String xogResponseStr = xogClient.callXog(xogRequestStr)

        // Parse result XML.
        return XogResult.parse(xogResponseStr, warningsToIgnore)
    }

    /**
     * Formats the given date to fit into a XOG.
     * @param date the date
     * @return the string formatted for XOGs.
     */
    static String formatDate2XogFormat(Date date) {
        // A null date is rejected with a message naming the cause.
        if (date == null) {
            throw new RuntimeException("Tried to XOG-format a null date.")
        }
        // Output has seconds precision in the JVM default time zone, with no milliseconds or zone
        // offset.
        return XOG_DATE_FORMAT.get().format(date)
    }

}
