/*
 * Logger shared by the library's classes, writing to log4j 2 under the name of the class it is
 * built for. Messages may be GStrings with lazy '${-> ...}' parts; they are turned into text only
 * when their level is enabled.
 */
package de.fenralia.clarity.logging

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class CommonLogger {

    private final Logger logger

    CommonLogger(Class clazz) {
        logger = LogManager.getLogger(clazz)
    }

    void debug(Object message) {
        if (logger.debugEnabled) {
            logger.debug(message as String)
        }
    }

    void info(Object message) {
        if (logger.infoEnabled) {
            logger.info(message as String)
        }
    }

    void warn(Object message, String detail = null) {
        if (logger.warnEnabled) {
            logger.warn(detail ? "${message}\n${detail}" as String : message as String)
        }
    }

    void error(Object message, StackTraceElement[] stackTrace = null) {
        if (logger.errorEnabled) {
            logger.error(stackTrace ? "${message}\n\tat ${stackTrace.join('\n\tat ')}" as String : message as String)
        }
    }
}
