/*
 * Tests ClaritySession and ClaritySessionManager, DMSUtils document reads and JobRunner scheduling
 * against the database of the running host. start seeds a folder, file and version, the job type
 * lookup, the job definition 'myJob' and its two parameter defaults. withoutController clears the
 * system property named by DB_URL_PROPERTY and restores it afterwards, even when its work throws,
 * so the session manager runs its paths without that property.
 */
package de.fenralia.clarity.session

import clarity.stub.ClarityHost
import com.niku.njs.JobParameter
import com.niku.union.njs.SchedulerFactory
import de.fenralia.clarity.files.DMSUtils
import de.fenralia.clarity.job.JobRunner
import de.fenralia.clarity.logging.CommonLogger
import groovy.sql.Sql
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

class SessionJobDocumentTest {

    static Sql sql
    static String dbUrl

    @BeforeAll
    static void start() {
        ClarityHost.start()
        dbUrl = System.getProperty(ClarityHost.DB_URL_PROPERTY)
        sql = new Sql(ClarityHost.connect())
        // MERGE ... KEY (id) updates or inserts by id, so the seed rows don't clash with rows
        // already present from an earlier start.
        sql.execute("MERGE INTO clb_dms_folders KEY (id) VALUES (1, 'Reports')")
        sql.execute("MERGE INTO clb_dms_files KEY (id) VALUES (2, 1, 'Plan.txt')")
        sql.execute("MERGE INTO clb_dms_versions KEY (id) VALUES (3, 2, 1, ?)", ['plan'.bytes])
        sql.execute("MERGE INTO cmn_lookups KEY (id) VALUES (10, 'SCH_JOB_TYPE', 'PROCESS')")
        sql.execute("MERGE INTO cmn_sch_job_definitions KEY (id) VALUES (20, 'myJob', 10, 'run.groovy')")
        // This view has no key to merge on, so its rows are cleared and inserted afresh.
        sql.execute("DELETE FROM cmn_sch_job_def_attr_v")
        // Job definition 20 gets defaults A = '0' and B = '5'.
        sql.execute("INSERT INTO cmn_sch_job_def_attr_v VALUES (20, 'My Job', 'A', '0', 'STRING', 'en'), (20, 'My Job', 'B', '5', 'STRING', 'en')")
    }

    static boolean sessionExists(String id) {
        sql.firstRow('SELECT 1 FROM cmn_sessions WHERE session_id = ?', [id]) != null
    }

    static <T> T withoutController(Closure<T> work) {
        System.clearProperty(ClarityHost.DB_URL_PROPERTY)
        try {
            work()
        } finally {
            System.setProperty(ClarityHost.DB_URL_PROPERTY, dbUrl)
        }
    }

    @Test
    void sessionIsCreatedAndDeletedThroughController() {
        String id
        // Closing the session removes its row from cmn_sessions.
        new ClaritySession().withCloseable { id = it.id; assertTrue(sessionExists(id)) }
        assertFalse(sessionExists(id))
    }

    @Test
    void sessionFallsBackToDatabaseAndRestLogout() {
        // With a connection given, the session row is written straight to the database.
        String id = withoutController { ClaritySessionManager.getNewSessionId('admin', sql.connection) }
        assertTrue(sessionExists(id))
        // deleteSession returns true when it removed the session and false once it is already
        // gone.
        assertTrue(withoutController { ClaritySessionManager.deleteSession(id) })
        assertFalse(sessionExists(id))
        assertFalse(withoutController { ClaritySessionManager.deleteSession(id) })
        // With neither the property nor a connection, getting a session id throws
        // IllegalStateException.
        assertThrows(IllegalStateException) { withoutController { ClaritySessionManager.getNewSessionId('admin') } }
        // An unknown user gives null and no session.
        assertNull(ClaritySessionManager.createSessionIdViaDB('nobody', sql.connection))
    }

    @Test
    void readsDocumentInAnyCase() {
        // Folder and file names match regardless of case; the returned file holds the version's
        // content.
        assertEquals('plan', DMSUtils.getFileFromKS(sql, 'reports', 'PLAN.TXT').text)
        assertNull(DMSUtils.getFileFromKS(sql, 'Reports', 'missing.txt'))
    }

    @Test
    void schedulesJobWithDefaultsUnderCallerParameters() {
        def connection = ClarityHost.connect()
        connection.autoCommit = false
        def runner = new JobRunner(new CommonLogger(SessionJobDocumentTest), new Sql(connection), 'myJob', 'My Job',
                [new JobParameter('A', '1', 'STRING')])
        runner.scheduleJob('myJob', 'My Job')
        // The job just scheduled is the last one the scheduler factory recorded.
        def job = SchedulerFactory.scheduledJobs.last()
        assertEquals('SCHEDULED', sql.firstRow('SELECT status_code FROM cmn_sch_jobs WHERE id = ?', [job.id]).status_code)
        assertEquals([['A', '1'], ['B', '5']], sql.rows('SELECT name, param_value FROM cmn_sch_job_params WHERE job_id = ? ORDER BY name', [job.id]).collect { [it.name, it.param_value] })
        // A job code with no definition throws IllegalArgumentException.
        assertThrows(IllegalArgumentException) { runner.scheduleJob('unknown', 'My Job') }
        connection.close()
    }
}
