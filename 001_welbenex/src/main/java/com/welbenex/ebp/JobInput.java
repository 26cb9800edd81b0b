/*
 * Serializable state of one queued job: submission data, owner, scheduling settings and lifecycle
 * status. process and cancelled are transient, so after deserialization they come back null and
 * false. status, process and cancelled are volatile, so a write by one thread is seen by threads
 * reading without the queue lock.
 */
package com.welbenex.ebp;

import java.io.Serializable;
import java.util.Date;

/**
 * A job of the input queue: what was submitted, by whom, how it is to run and its state.
 */
public class JobInput implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum JobControlType { NONE, JOBCONTROL, JOBCONTROLRESTART }

    public enum Status { WAITING, HELD, RUNNING, ENDED, ABENDED, CANCELLED }

    public JobControlType currentJobControlType = JobControlType.NONE;
    public Integer restartedJobId;
    public String jobRestartStepname;
    public int jobId;
    public String jobName;
    public String className;
    public int priority;
    /**
     * KEEP until set otherwise, e.g. by updateJob.
     */
    public String disposition = "KEEP";
    public String ownerUser;
    public String ownerGroups;
    public String nodeID;
    public Date added;
    public EBP.ParmsDict values;
    public volatile Status status;
    /** the running step's program */
    public transient volatile Process process;
    public transient volatile boolean cancelled;

    public int getJobId() {
        return jobId;
    }

    public String getClassName() {
        return className;
    }

    public String getOwnerUser() {
        return ownerUser;
    }

    public String getOwnerGroups() {
        return ownerGroups;
    }

    public String getNodeID() {
        return nodeID;
    }

    /**
     * Only RUNNING counts; WAITING and HELD jobs are not running, which lets them be cancelled
     * without a process, purged or restarted.
     */
    public boolean isRunning() {
        return status == Status.RUNNING;
    }
}
