/*
 * Holds one session ID, fetched from ClaritySessionManager when the object is built, for the given
 * user or "admin" by default. close() deletes the session, so it works with try-with-resources.
 */
package de.fenralia.clarity.session

import java.sql.Connection

class ClaritySession implements AutoCloseable {
  private String sessionId
  
  ClaritySession(String username = "admin", Connection connection = null) {
    sessionId = ClaritySessionManager.getNewSessionId(username, connection)
  }

  ClaritySession(Connection connection) {
    this("admin", connection)
  }

  String getId() {
    sessionId
  }

  boolean delete() {
    ClaritySessionManager.deleteSession(sessionId)
  }

  @Override
  public void close() throws Exception {
    delete()
  }
}
