/*
 * Schedules an immediate run of a job definition from script code. The constructor opens a
 * security session via the session controller and takes its JDBC connection from the given Sql.
 * scheduleJob fills in any definition defaults the caller left out, then calls runJob, which looks
 * up the definition, creates and persists a SCHEDULED job on that connection and hands it to the
 * scheduler. Afterwards scheduleJob commits when auto-commit is off and clears the session
 * properties, the latter also when the run fails. Calling runJob directly skips both the default
 * merge and the commit.
 */
package de.fenralia.clarity.job

import com.ca.ppm.job.utils.JobSchedulerUtil
import com.niku.njs.JobImpl
import com.niku.njs.JobParameter
import com.niku.union.interfaces.Scheduler
import com.niku.union.njs.SchedulerFactory
import com.niku.union.odf.context.ContextImpl
import com.niku.union.security.SecurityIdentifier
import com.niku.union.security.UserSessionControllerFactory

import de.fenralia.clarity.logging.CommonLogger

import groovy.sql.GroovyRowResult
import groovy.sql.Sql

import java.sql.Connection

class JobRunner {

	CommonLogger cmnlog
	Sql sql
	String jobCode
	String jobName
	List<JobParameter> jobParameters
	SecurityIdentifier securityIdentifier
	Connection connection

	JobRunner(CommonLogger cmnLog, Sql sql, String jobCode, String jobName, List<JobParameter> jobParameters = []) {
		// The same identifier is later placed on the job context and on the job itself, and
		// scheduleJob clears its properties once the job is handed over.
		this.securityIdentifier = UserSessionControllerFactory.getInstance().init(1) // returns a new session for the context of the specified session owner.
		cmnlog = cmnLog
		this.sql = sql
		this.jobCode = jobCode
		this.jobName = jobName
		this.jobParameters = jobParameters
		this.connection = sql.getConnection()
	}

	// Reads the job definition's parameters that have a default value
	List<JobParameter> getDefaultParams(String jobCode, String jobName){
		// Only English attribute rows are read. Rows without a default are dropped, so a
		// definition with no defaults gives an empty list.
		return sql.rows("""
			SELECT
			    job.column_name AS name ,
			    job.default_value AS value ,
			    job.data_type  AS type
			FROM cmn_sch_job_def_attr_v job 
			    INNER JOIN cmn_sch_job_definitions cmnjob ON cmnjob.id = job.id 
			WHERE job.name = ${jobName}
			 AND cmnjob.job_code = ${jobCode}
			 AND job.language_code = 'en'
			 AND job.default_value IS NOT null 
		""").collect { it -> new JobParameter(it.name as String, it.value as String, it.type as String) }
	}

	GroovyRowResult getJobDefinition(String jobCode){
		// firstRow returns null when no definition has this code. The inner join also requires the
		// job type to resolve through the SCH_JOB_TYPE lookup.
		return sql.firstRow("""
			SELECT
				job_def.id                  AS job_def_id
				, job_def.job_code          AS job_code
				, job_def.job_type          AS job_type
				, lkp_job_typ.lookup_code   AS job_type_code
				, job_def.executable        AS job_executable
			FROM		cmn_sch_job_definitions job_def
			INNER JOIN	cmn_lookups             lkp_job_typ ON 	lkp_job_typ.id = job_def.job_type
															AND	lkp_job_typ.lookup_type = 'SCH_JOB_TYPE'
			WHERE	job_def.job_code = ${jobCode}
		""")
	}

	void scheduleJob(String jobCode, String jobName){
		cmnlog.info("jobCode: ${jobCode}, jobName: ${jobName}")
		List defaultParameters = getDefaultParams(jobCode, jobName)
		// find all parameters, that are not set in the jobParameters, then add them
		def jobParamNames = jobParameters.name
		// Caller-supplied values win. For example, caller [A=1] with defaults [A=0, B=5] gives
		// [A=1, B=5]. A second call adds nothing, because every default name is already present.
		jobParameters += defaultParameters.findAll { !jobParamNames.contains(it.name) }

		// Built only for the log line below.
		String jobParametersAsString = jobParameters.collect{ JobParameter it -> [Type: it.getType(), Name: it.getName(), Value: it.getRawValue()]}.toString()
		cmnlog.info("jobParameters String: ${jobParametersAsString}")
		try {
			// start JobImpl
			runJob(jobCode, jobName)
			cmnlog.info("Job \"${jobName}\" (${jobCode}) started successfully at ${new Date()}.")
			// The job rows are written on the shared connection, so without this commit they are not
			// made permanent when auto-commit is off.
			if(!connection.getAutoCommit()) connection.commit()
		} finally {
			securityIdentifier.clearSessionProperties()
		}
	}

	/**
	 * Creates the job with the current parameters and hands it to the scheduler.
	 *
	 * @return the id of the created job
	 */
	Long runJob(String jobCode, String jobName){
		Date now = new Date()

		GroovyRowResult jobDefRowResult = getJobDefinition(jobCode)
		if (!jobDefRowResult) throw new IllegalArgumentException("No job definition found for job code '${jobCode}'.")

		Long jobDefinitionId = (jobDefRowResult.job_def_id as Long)
		// Type and executable are read only for the log message.
		String jobType = jobDefRowResult.job_type_code
		String jobExecutable = jobDefRowResult.job_executable
		cmnlog.info("jobDefinitionId: ${jobDefinitionId}, jobType: ${jobType}, jobExecutable: ${jobExecutable}")

		ContextImpl ctx = new ContextImpl()
		ctx.setSecurityIdentifier(securityIdentifier)
		// Sharing the connection keeps job creation in the transaction that scheduleJob commits.
		ctx.setConnection(connection)

		final JobSchedulerUtil jobSchedulerUtil = new JobSchedulerUtil()
		Long jobId = jobSchedulerUtil.createJob(ctx, jobDefinitionId, jobName)

		JobImpl job = new JobImpl()
		job.setId(jobId)
		job.setJobDefinitionId(jobDefinitionId)
		job.setSecurityIdentifier(securityIdentifier)
		// Start and schedule dates are both the current time, so the job is due at once.
		job.setStartDate(now)
		job.setScheduleDate(now)
		job.setStatus("SCHEDULED")
		job.setParams(jobParameters as ArrayList)

		// Parameters and job state are persisted before scheduling, so the scheduler receives a
		// complete record.
		jobSchedulerUtil.persistJobParams(job, ctx)
		job.updateJob(ctx)

		// Schedule job so that it is run.
		Scheduler scheduler = SchedulerFactory.getInstance()
		scheduler.schedule(job)

		return jobId
	}
}
