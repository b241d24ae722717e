/*
 * Stand-in for the host platform's job dispatcher: dispatched jobs are kept in memory for the host
 * to read, and each dispatch gets a new task id.
 */
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.Uuid16;
import kd.bos.schedule.api.JobInfo;

public class JobClient {

    private static final List<JobInfo> DISPATCHED = new ArrayList<>();

    /**
     * Keeps the job and returns a new task id.
     */
    public static synchronized String dispatch(JobInfo job) {
        DISPATCHED.add(job);
        return Uuid16.create();
    }

    /**
     * The jobs dispatched so far, in order.
     */
    public static synchronized List<JobInfo> getDispatchedJobs() {
        return new ArrayList<>(DISPATCHED);
    }
}
