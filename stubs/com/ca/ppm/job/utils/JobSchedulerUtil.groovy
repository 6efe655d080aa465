/*
 * Stand-in for the Clarity server's job helper: creates a job row and stores its parameters in the
 * stand-in database, on the context's connection.
 */
package com.ca.ppm.job.utils

import com.niku.njs.JobImpl
import com.niku.union.odf.context.ContextImpl
import groovy.sql.Sql

class JobSchedulerUtil {

    Long createJob(ContextImpl ctx, Long jobDefinitionId, String name) {
        def keys = new Sql(ctx.connection).executeInsert(
                'INSERT INTO cmn_sch_jobs (job_definition_id, name, user_id, status_code) VALUES (?, ?, ?, ?)',
                [jobDefinitionId, name, ctx.securityIdentifier?.userId, 'CREATED'], ['ID'])
        return keys[0][0] as Long
    }

    void persistJobParams(JobImpl job, ContextImpl ctx) {
        Sql sql = new Sql(ctx.connection)
        job.params.each {
            sql.executeInsert('INSERT INTO cmn_sch_job_params (job_id, name, param_value, data_type) VALUES (?, ?, ?, ?)',
                    [job.id, it.name, it.rawValue, it.type])
        }
    }
}
