/*
 * Creates Clarity sessions directly in the Clarity database.
 */
package de.fenralia.clarity.scripting.itdcommon.util

import groovy.sql.Sql

import java.sql.Connection

class ClaritySessionUtils {

    /**
     * Stores a new session for the user in CMN_SESSIONS.
     * @return the new session id, or null when the user is unknown
     */
    static String createClaritySessionID(Connection connection, String username) {
        Sql sql = new Sql(connection)
        def user = sql.firstRow('SELECT id FROM cmn_sec_users WHERE user_name = ?', [username])
        if (!user) {
            return null
        }
        String sessionId = UUID.randomUUID().toString()
        sql.executeInsert('INSERT INTO cmn_sessions (user_id, session_id) VALUES (?, ?)', [user.id, sessionId])
        return sessionId
    }
}
