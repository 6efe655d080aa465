/*
 * Turns a throwable into its message (or a placeholder when empty) followed by its
 * Groovy-sanitized stack trace, each line indented four spaces.
 */
package de.fenralia.clarity.util

import org.codehaus.groovy.runtime.StackTraceUtils

public class StackTraceUtil {
    public static String stackTraceToString(Throwable e, Integer maxLength = null) {
        def sw = new StringWriter()
        StackTraceUtils.printSanitizedStackTrace(e, new PrintWriter(sw))
        def str = (e.getMessage() ?: "(empty exception message)") + "\n" + sw.toString().lines().collect { "    " + it }.join("\n")
        // A null or zero maxLength means the text is never cut.
        if (maxLength && str.length() > maxLength) {
            return str.substring(0, maxLength)
        } else {
            return str
        }
    }
}
