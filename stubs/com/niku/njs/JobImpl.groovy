/*
 * Stand-in for the Clarity server's scheduled job; updateJob writes its state to CMN_SCH_JOBS of the
 * stand-in database.
 */
package com.niku.njs

import com.niku.union.odf.context.ContextImpl
import com.niku.union.security.SecurityIdentifier
import groovy.sql.Sql

import java.sql.Timestamp

class JobImpl {
    Long id
    Long jobDefinitionId
    SecurityIdentifier securityIdentifier
    Date startDate
    Date scheduleDate
    String status
    ArrayList<JobParameter> params

    void updateJob(ContextImpl ctx) {
        new Sql(ctx.connection).executeUpdate(
                'UPDATE cmn_sch_jobs SET status_code = ?, start_date = ?, schedule_date = ? WHERE id = ?',
                [status, new Timestamp(startDate.time), new Timestamp(scheduleDate.time), id])
    }
}
