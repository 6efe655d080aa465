/*
 * Stand-in for the Clarity server's job scheduler interface.
 */
package com.niku.union.interfaces

import com.niku.njs.JobImpl

interface Scheduler {
    void schedule(JobImpl job)
}
