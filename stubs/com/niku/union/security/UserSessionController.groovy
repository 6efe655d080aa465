/*
 * Stand-in for the Clarity server's session controller: sessions are rows of CMN_SESSIONS in the
 * stand-in database, with a cache of the identifiers it handed out.
 */
package com.niku.union.security

import clarity.stub.ClarityHost
import groovy.sql.Sql

class UserSessionController {

    final Map<String, SecurityIdentifier> cache = [:]

    /** Opens a session for a user given by id or by user name; null when there is no such user. */
    SecurityIdentifier init(Object user) {
        ClarityHost.connect().withCloseable { connection ->
            Sql sql = new Sql(connection)
            def row = user instanceof Number ?
                    sql.firstRow('SELECT id FROM cmn_sec_users WHERE id = ?', [user]) :
                    sql.firstRow('SELECT id FROM cmn_sec_users WHERE user_name = ?', [user as String])
            if (!row) {
                return null
            }
            def identifier = new SecurityIdentifier(userId: row.id as Long, sessionId: UUID.randomUUID().toString())
            sql.executeInsert('INSERT INTO cmn_sessions (user_id, session_id) VALUES (?, ?)', [identifier.userId, identifier.sessionId])
            cache[identifier.sessionId] = identifier
            return identifier
        }
    }

    void delete(String sessionId) {
        ClarityHost.connect().withCloseable { new Sql(it).execute('DELETE FROM cmn_sessions WHERE session_id = ?', [sessionId]) }
    }

    void clearCache(String sessionId) {
        cache.remove(sessionId)
    }
}
