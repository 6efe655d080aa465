/*
 * Obtains and removes session IDs, each through a primary path with a fallback. A new ID comes
 * first from UserSessionControllerFactory and, only if that yields nothing, from
 * ClaritySessionUtils over a JDBC connection. Deleting goes through UserSessionController first
 * and then through a REST logout with ClarityRestClient. The helpers log the caught failures as
 * warnings with the stack trace and report them as null or false instead of throwing, so each
 * public entry point returns a single result. The only shared state is the static logger.
 */
package de.fenralia.clarity.session

import com.niku.union.security.UserSessionController
import com.niku.union.security.UserSessionControllerFactory

import de.fenralia.clarity.logging.CommonLogger
import de.fenralia.clarity.rest.ClarityRestClient
import de.fenralia.clarity.scripting.itdcommon.util.ClaritySessionUtils
import de.fenralia.clarity.util.StackTraceUtil

import java.sql.Connection
import java.sql.SQLException

class ClaritySessionManager {
  /**
   * One logger shared by every method, including the REST client built in deleteSessionViaRest.
   */
  private final static logger = new CommonLogger(this)

  /**
  * Retrieves a new Clarity session ID either via Clarity's built-in mechanism or from the Database.
  * @param username the username to attach to the session
  * @param connection DB connection
  * @return the session ID obtained
  * @throws IllegalStateException if Clarity returns no session ID and there is no DB Connection
  */
  public static String getNewSessionId(String username, Connection connection = null) throws IllegalStateException {
    String sessionId = getSessionIdFromClarity(username)
    if (!sessionId) {
      // Only the DB path needs a connection, so the missing connection is reported only after the
      // first path has already failed.
      if (!connection) {
        throw new IllegalStateException("Cannot create session due to missing DB connection.")
      }
      // createSessionIdViaDB returns null when it fails, so the value returned here can still be
      // null.
      sessionId = createSessionIdViaDB(username, connection)
    }
    
    sessionId
  }


  /**
  * Retrieves a new Clarity session ID via Clarity's built-in mechanism.
  * @param username the username to attach to the session
  * @return the session ID obtained, OR null if it fails
  * 
  * Notes:
  * The exceptions are caught individually: ClassNotFoundException, SecurityException, IllegalStateException, NullPointerException
  */
  public static String getSessionIdFromClarity(String username) {
    try {
      logger.info("Getting session ID via Clarity...")
      // The ?. operators turn a missing factory instance or init result into null. The empty check
      // below then turns that null into an IllegalStateException, which the matching catch
      // handles.
      String sessionId = UserSessionControllerFactory.instance?.init(username)?.sessionId
      if (!sessionId) { 
        throw new IllegalStateException("Empty session ID received from UserSessionControllerFactory for user ${username}.")
      }
      logger.debug("New session ID: $sessionId")
      sessionId
    }
    catch (ClassNotFoundException e) {
      logger.warn("Getting session ID via Clarity failed.", StackTraceUtil.stackTraceToString(e))
      // Each of the four caught types maps to null so that getNewSessionId can try the DB path.
      // Any other exception type propagates to the caller.
      null
    }
    catch (SecurityException e) {
      logger.warn("Getting session ID via Clarity failed.", StackTraceUtil.stackTraceToString(e))
      null
    }
    catch (IllegalStateException e) {
      logger.warn("Getting session ID via Clarity failed.", StackTraceUtil.stackTraceToString(e))
      null
    }
    catch (NullPointerException e) {
      logger.warn("Getting session ID via Clarity failed.", StackTraceUtil.stackTraceToString(e))
      null
    }
  }


  // ------------------------------------------------------------------------------------------------------------------------------------
  /**
  * Attempts to generate a session ID for a given user in Clarity via the DB.
  * @param username the username to attach to the session
  * @param connection DB connection
  * @return the session ID value generated, OR null if it fails
  */
  public static String createSessionIdViaDB(String username, Connection connection) {
    try {
      logger.info("Creating session ID via Database...")
      // A null or empty result is treated as a failure through the IllegalStateException below,
      // just like an SQL error.
      String sessionId = ClaritySessionUtils.createClaritySessionID(connection, username)
      if (!sessionId) {
        throw new IllegalStateException("Empty session ID resulted from DB operation.")
      }
      logger.debug("New session ID: $sessionId")
      sessionId
    }
    catch (SQLException e) {
      logger.warn("Creating session ID via DB failed. ", StackTraceUtil.stackTraceToString(e))
      // Both SQL errors and empty results yield null. Exceptions of other types are not caught
      // here.
      null
    }
    catch (IllegalStateException e) {
      logger.warn("Creating session ID via DB failed. ", StackTraceUtil.stackTraceToString(e))
      null
    }
  }


  // ------------------------------------------------------------------------------------------------------------------------------------
  /**
  * Deletes a given session from Clarity.
  * First it attempts to delete via Clarity's UserSessionController, and if that fails, it will attempt to log out via REST API.
  * @param sessionId session ID to delete
  * @return true if session deletion succeeded, false otherwise
  */
  public static boolean deleteSession(String sessionId) {
    def deleted = deleteSessionViaClarity(sessionId)
    // Groovy truth means a false from the first path triggers the fallback. So the REST logout
    // runs only when the direct delete threw one of its four caught exception types.
    if (!deleted) {
      deleted = deleteSessionViaRest(sessionId)
    }
    deleted
  }

  
  /**
  * Attempts to delete a Clarity session via the UserSessionController class.
  * @param sessionId session ID to delete
  * @return true if session deletion succeeded, false otherwise
  *
  * Notes:
  * The exceptions are caught individually: ClassNotFoundException, SecurityException, IllegalStateException, NullPointerException
  */
  public static boolean deleteSessionViaClarity(String sessionId) {
    logger.info("Deleting session ID via Clarity...")
    
    try {
      // This is a Clarity class which invalidates a session ID
      UserSessionController userSessionController = UserSessionControllerFactory.getInstance()
      // clearCache runs only after delete returns without throwing. If delete fails, the cache
      // step is skipped and control goes to the catch blocks.
      userSessionController.delete(sessionId)
      userSessionController.clearCache(sessionId)
      logger.debug("Successfully deleted session ID $sessionId via Clarity.")
      return true
    }
    catch (ClassNotFoundException e) {
      logger.warn("Not able to obtain UserSessionController class. Deleting session ID $sessionId failed.", StackTraceUtil.stackTraceToString(e))
    }
    catch (SecurityException e) {
      logger.warn("Not able to obtain UserSessionController class. Deleting session ID $sessionId failed.", StackTraceUtil.stackTraceToString(e))
    }
    catch (IllegalStateException e) {
      logger.warn("Not able to obtain UserSessionController class. Deleting session ID $sessionId failed.", StackTraceUtil.stackTraceToString(e))
    }
    catch (NullPointerException e) {
      logger.warn("Not able to obtain UserSessionController class. Deleting session ID $sessionId failed.", StackTraceUtil.stackTraceToString(e))
    }
    // Reached only after one of the four caught exceptions. Any other exception escapes both this
    // method and deleteSession.
    return false
  }


  /**
  * Attempts to delete a Clarity session via its REST API.
  * @param sessionId session ID to delete
  * @return true if session deletion succeeded, false otherwise
  */
  public static boolean deleteSessionViaRest(String sessionId) {
    logger.info("Deleting session ID via REST...")

    // A new client is built on every call, from the shared logger and the session ID being
    // deleted; every other constructor argument is null.
    def rc = new ClarityRestClient(null, null, logger, null, sessionId)
    def resp = rc.logout()

    // A null response, or one whose succeeded flag is falsy, counts as a failed deletion.
    if (!resp?.succeeded) {
      logger.warn("Deleting session ID $sessionId via REST failed.", "Response status: ${resp?.statusCode} - Response body: ${resp?.body}")
      return false
    }
    
    logger.debug("Successfully deleted session ID $sessionId via REST.")
    true
  }
}
