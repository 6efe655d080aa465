/*
 * States of a XOG result in rising severity, so that the most severe of several is their max().
 */
package de.fenralia.clarity.xog

enum XogStatus {
    SUCCESS, WARNING, FATAL, EMPTY_RESULT

    /** Maps a XOG 'Status' state or 'Severity' text; a failed run counts as fatal. */
    static XogStatus toStatus(String state) {
        switch (state?.trim()?.toUpperCase()) {
            case 'SUCCESS': return SUCCESS
            case 'WARNING': return WARNING
            default: return FATAL
        }
    }
}
