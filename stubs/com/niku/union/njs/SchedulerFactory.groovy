/*
 * Stand-in for the Clarity server's scheduler: it runs no jobs, it keeps the jobs handed to it in
 * scheduledJobs.
 */
package com.niku.union.njs

import com.niku.njs.JobImpl
import com.niku.union.interfaces.Scheduler

class SchedulerFactory {

    static final List<JobImpl> scheduledJobs = Collections.synchronizedList([])

    static Scheduler getInstance() {
        return { JobImpl job -> scheduledJobs << job } as Scheduler
    }
}
