package com.welbenex.ebp;

import com.welbenex.api.dto.JobDetails;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The output of a job that runs or has run: its initiator, times, end status and steps.
 */
public class JobOutput implements Serializable {
    private static final long serialVersionUID = 1L;

    public final int jobId;
    public final String jobName;
    public final String initiator;
    public final Date started;
    public Date finished;
    public String statusCode;
    public String statusMessage;
    public final List<JobDetails.Step> steps = new CopyOnWriteArrayList<>();

    /**
     * @param initiator the initiator running the job, null for a job that ends without running
     */
    public JobOutput(JobInput jobInput, String initiator) {
        jobId = jobInput.jobId;
        jobName = jobInput.jobName;
        this.initiator = initiator;
        started = initiator == null ? null : new Date();
    }

    public int getJobId() {
        return jobId;
    }

    public String getJobName() {
        return jobName;
    }

    /**
     * @return the steps run, in order, with their RCs (null for an abended step)
     */
    public Map<String, Integer> getStepNamesWithRC() {
        Map<String, Integer> stepNamesWithRC = new LinkedHashMap<>();
        steps.forEach(step -> stepNamesWithRC.put(step.name, step.rc));
        return stepNamesWithRC;
    }
}
