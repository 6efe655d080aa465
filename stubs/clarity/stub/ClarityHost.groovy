/*
 * Stand-in for the Clarity host: an H2 database, set up from clarity-schema.sql and found through the
 * system property 'clarity.db.url', and the in-memory ClarityServer, whose URL is put where the
 * library looks for the Clarity base URL.
 */
package clarity.stub

import com.niku.union.config.ConfigurationManager

import java.sql.Connection
import java.sql.DriverManager

class ClarityHost {

    static final String DB_URL_PROPERTY = 'clarity.db.url'

    private static ClarityServer server

    /** Opens the database, starts the server once and returns it. */
    static synchronized ClarityServer start() {
        if (!System.getProperty(DB_URL_PROPERTY)) {
            System.setProperty(DB_URL_PROPERTY, 'jdbc:h2:mem:clarity;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE')
        }
        connect().withCloseable { it.createStatement().execute("RUNSCRIPT FROM 'classpath:/clarity-schema.sql'") }
        if (!server) {
            server = new ClarityServer()
        }
        ConfigurationManager.instance.properties.webServer.schedulerUrl = server.baseUrl
        return server
    }

    /** A new connection to the database that 'clarity.db.url' names. */
    static Connection connect(String url = System.getProperty(DB_URL_PROPERTY)) {
        if (!url) {
            throw new IllegalStateException("System property '${DB_URL_PROPERTY}' is not set")
        }
        return DriverManager.getConnection(url)
    }
}
