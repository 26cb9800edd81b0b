package com.welbenex.jcl;

import com.welbenex.api.dto.JobDDHistoryDTO;
import com.welbenex.ebp.JobInput;

import java.io.PrintStream;
import java.util.List;

/**
 * A job control system (such as CA-11): records what a job's steps did to their datasets and
 * rolls it back when the job is restarted. An initiator calls its hooks for each run.
 */
public interface JobControlSystem {

    /** Before the first step: writes the restarted job's steps and RCs to the JOB LOG */
    void printPreviousJobStepHistory(PrintStream jobPrintStream, JobInput jobInput);

    /** After a step: records its DDs */
    void saveJobDDHistory(JobInput jobInput, StepCard stepCard);

    /** @return the DDs recorded for the job that is restarted */
    List<JobDDHistoryDTO> getJobDDHistory(JobInput jobInput);

    /** Before a step's files are allocated: rolls back what the previous run left */
    void fixFilesOfStep(PrintStream jobPrintStream, JobInput jobInput, JobCard jobCard, StepCard stepCard);
}
