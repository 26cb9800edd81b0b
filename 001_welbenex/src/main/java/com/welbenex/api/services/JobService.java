/*
 * Service behind the console API that reads and changes the static EBP input and output queues.
 * Listing turns each input-queue job into a JobInList view via describe, filters it field by field
 * through reflection, then sorts and pages it; details add the steps and the spool files.
 * updateJob, applyAction, releaseAllJobsWithName and purge hold EBP.queueLock, and the first three
 * call notifyAll so threads waiting on it re-check the queue. Restart rereads the spooled JOB
 * INPUT deck and submits it as a new job; database methods fail through database() when no
 * JobPersistenceDB instance exists.
 */
package com.welbenex.api.services;

import com.welbenex.api.dto.JobDetails;
import com.welbenex.api.dto.JobInList;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.api.dto.RestartJobDTO;
import com.welbenex.api.enums.PurgeJobEnum;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.jcl.JobCard;
import com.welbenex.persistence.JobPersistenceDB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The console API's job services: submitting, listing, controlling, restarting and purging the
 * jobs of this EBP node.
 */
public class JobService {
    /**
     * Job-level spool files: getFile finds them directly in the job's spool directory whatever the
     * step, and getJobByIdSafely lists which of them exist.
     */
    private static final List<String> JOB_FILES = List.of("JOB INPUT", "JOB LOG");

    /**
     * An empty parameter dictionary leaves jobcontrol unset, so the job gets JobControlType.NONE.
     */
    public String submitJob(List<String> lines, String user) throws IOException {
        return submitJob(lines, user, new EBP.ParmsDict());
    }

    /**
     * Submits a deck; values jobcontrol=true puts the job under CA-11 job control.
     *
     * @return the message naming the job and its id
     */
    public String submitJob(List<String> lines, String user, EBP.ParmsDict values) throws IOException {
        // Only the text true, in any case, enables job control; a missing value gives NONE because
        // equalsIgnoreCase(null) is false.
        JobInput.JobControlType type = "true".equalsIgnoreCase(values.get("jobcontrol")) ? JobInput.JobControlType.JOBCONTROL : JobInput.JobControlType.NONE;
        return EBP.submitJob(lines, user, values, type, null, null);
    }

    /**
     * @return the jobs matching the filter, sorted and paged as it says
     */
    public List<JobInList> getJobs(JobListFilter filter) throws NoSuchFieldException {
        // sortBy must name a public field of JobInList (default id); any other name, such as start
        // or size, throws NoSuchFieldException out of this method.
        Field sortBy = JobInList.class.getField(filter.sortBy == null ? "id" : filter.sortBy);
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Comparator<JobInList> order = Comparator.comparing(job -> (Comparable) value(sortBy, job), Comparator.nullsFirst(Comparator.naturalOrder()));
        // desc reverses the whole comparator, which also moves nulls last. Paging follows the
        // sort: start=20, size=10 skips 20 sorted jobs and returns up to 10; null start means 0,
        // null size means no limit, and a negative value makes skip or limit throw
        // IllegalArgumentException.
        return select(filter).sorted("desc".equalsIgnoreCase(filter.sortDirection) ? order.reversed() : order)
                .skip(filter.start == null ? 0 : filter.start).limit(filter.size == null ? Long.MAX_VALUE : filter.size).collect(Collectors.toList());
    }

    public Long countJobs(JobListFilter filter) {
        // Same selection as getJobs without sort or paging, so it gives the total count for the
        // whole filter.
        return select(filter).count();
    }

    private Stream<JobInList> select(JobListFilter filter) {
        // Each job is turned into a fresh JobInList, so the filter compares displayed values
        // (formatted times, duration text, INPUT or OUTPUT) rather than raw JobInput fields.
        return EBP.inputQueue.values().stream().map(jobInput -> describe(jobInput, new JobInList())).filter(job -> {
            // Only JobInList's public fields are checked, so the filter's own start, size, sortBy
            // and sortDirection never take part in matching.
            for (Field field : JobInList.class.getFields()) {
                Object wanted = value(field, filter);
                Object actual = value(field, job);
                // An unset filter field matches everything; a set one rejects jobs whose value is
                // null. Strings match as a case-insensitive substring, so name pay matches
                // PAYROLL; Integers must be equal, so priority 5 does not match 50.
                if (wanted != null && (actual == null || (wanted instanceof String
                        ? !actual.toString().toLowerCase().contains(wanted.toString().toLowerCase()) : !wanted.equals(actual)))) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * IllegalAccessException is checked, so it is rethrown as IllegalStateException to allow use
     * inside the stream lambdas.
     */
    private static Object value(Field field, JobInList job) {
        try {
            return field.get(job);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fills the view fields and returns the same object, so getJobByIdSafely can pass a JobDetails
     * and keep its extra fields. Output-side fields stay null while the job has no JobOutput.
     */
    private static <T extends JobInList> T describe(JobInput jobInput, T job) {
        JobOutput jobOutput = EBP.outputQueue.get(jobInput.jobId);
        job.id = jobInput.jobId;
        job.name = jobInput.jobName;
        job.propertyClass = jobInput.className;
        job.status = jobInput.status.name();
        job.user = jobInput.ownerUser;
        job.added = format(jobInput.added);
        job.disposition = jobInput.disposition;
        job.priority = jobInput.priority;
        job.nodeID = jobInput.nodeID;
        // Counts input-queue jobs with exactly the same name, case-sensitive and this job
        // included, so a unique name gives 1.
        job.numberOfJobs = (int) EBP.inputQueue.values().stream().filter(other -> other.jobName.equals(jobInput.jobName)).count();
        // OUTPUT only once the output has a finished time; a job that has started but not finished
        // still shows INPUT.
        job.queue = jobOutput != null && jobOutput.finished != null ? "OUTPUT" : "INPUT";
        if (jobOutput != null) {
            job.initiator = jobOutput.initiator;
            job.statuscode = jobOutput.statusCode;
            job.statusmessage = jobOutput.statusMessage;
            job.started = format(jobOutput.started);
            job.finished = format(jobOutput.finished);
            if (jobOutput.started != null) {
                // An unfinished job is measured up to now. Started 10:00:00 and finished 11:02:05
                // gives 3725 s, shown as 01:02:05; hours do not wrap, so 100000 s shows as
                // 27:46:40.
                long seconds = ((jobOutput.finished != null ? jobOutput.finished : new Date()).getTime() - jobOutput.started.getTime()) / 1000;
                job.duration = String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
            }
        }
        return job;
    }

    private static String format(Date date) {
        // Uses the server's default time zone, so one instant is shown differently on servers set
        // to different zones.
        return date == null ? null : EBP.TIMESTAMP.format(date.toInstant().atZone(java.time.ZoneId.systemDefault()));
    }

    /**
     * @return the job with its steps and files; an empty JobDetails for an unknown job
     */
    public JobDetails getJobByIdSafely(Integer jobId) {
        // Returned even for a null or unknown id, so callers get an object with null fields
        // instead of null.
        JobDetails details = new JobDetails();
        JobInput jobInput = jobId == null ? null : EBP.inputQueue.get(jobId);
        if (jobInput != null) {
            describe(jobInput, details);
            JobOutput jobOutput = EBP.outputQueue.get(jobId);
            // A job without output gets an immutable empty list; otherwise the output's own step
            // list is handed out, the same object and not a copy.
            details.steps = jobOutput == null ? List.of() : jobOutput.steps;
            // Only those of JOB INPUT and JOB LOG that exist as files at this moment are listed.
            details.jobFiles = JOB_FILES.stream().filter(name -> new File(EBP.spoolDir(jobId), name).exists()).collect(Collectors.toList());
        }
        return details;
    }

    /**
     * @return the job file (JOB INPUT, JOB LOG, whatever the step) or the step's file, or null
     */
    public File getFile(Integer jobId, String step, String fileName) {
        // The two job-level names ignore step; any other name is looked up under the step's
        // subdirectory, e.g. STEP1 and SYSOUT give STEP1/SYSOUT in the spool directory.
        // Directories and missing paths both give null.
        File file = new File(EBP.spoolDir(jobId), JOB_FILES.contains(fileName) ? fileName : step + "/" + fileName);
        return file.isFile() ? file : null;
    }

    /**
     * @return the file's first 100 lines
     */
    public String getFilePreview(Integer jobId, String step, String fileName) throws IOException {
        File file = getFile(jobId, step, fileName);
        // Turns getFile's null into a FileNotFoundException naming the job, step and file.
        if (file == null) {
            throw new FileNotFoundException("Failure: file " + fileName + " of step " + step + " of job " + jobId + " not found");
        }
        // Reads lazily in the configured job charset and stops after 100 lines; try-with-resources
        // closes the file the stream holds open.
        try (Stream<String> lines = Files.lines(file.toPath(), EBPConfig.getDefaultJobCharset())) {
            return lines.limit(100).collect(Collectors.joining("\n"));
        }
    }

    /**
     * @return the process id of the running step's program
     */
    public long getJobProcessID(Integer jobId) {
        JobInput jobInput = EBP.inputQueue.get(jobId);
        Process process = jobInput == null ? null : jobInput.process;
        // An unknown job and a job with no current process give the same failure.
        if (process == null) {
            throw new IllegalStateException("Failure: job " + jobId + " is not running");
        }
        return process.pid();
    }

    /**
     * Changes a waiting or held job's class, disposition and priority.
     *
     * @return false for an unknown job or one in another state
     */
    public boolean updateJob(Integer jobId, String jobClass, String disposition, Integer priority) {
        // Check and writes happen under the queue lock, so no other code synchronizing on it can
        // change the status between them.
        synchronized (EBP.queueLock) {
            JobInput jobInput = EBP.inputQueue.get(jobId);
            // Only WAITING or HELD jobs change; others give false, not an exception. priority is
            // unboxed into an int field, so it must not be null.
            if (jobInput == null || (jobInput.status != JobInput.Status.WAITING && jobInput.status != JobInput.Status.HELD)) {
                return false;
            }
            jobInput.className = jobClass;
            jobInput.disposition = disposition;
            jobInput.priority = priority;
            EBP.queueLock.notifyAll();
            return true;
        }
    }

    /**
     * Holds a waiting job, releases a held one or cancels one: a running job's program is
     * destroyed, a waiting or held job ends without running.
     *
     * @return the message of the action
     */
    public String applyAction(Integer jobId, String jobAction, String userName) throws IOException {
        synchronized (EBP.queueLock) {
            JobInput jobInput = EBP.inputQueue.get(jobId);
            if (jobInput == null) {
                throw new IllegalArgumentException("Failure: job " + jobId + " not found");
            }
            // Action words are case-sensitive; any other word, or one not fitting the status,
            // falls through to the IllegalStateException and leaves the queue unchanged.
            if ("hold".equals(jobAction) && jobInput.status == JobInput.Status.WAITING) {
                jobInput.status = JobInput.Status.HELD;
            } else if ("release".equals(jobAction) && jobInput.status == JobInput.Status.HELD) {
                jobInput.status = JobInput.Status.WAITING;
            } else if ("cancel".equals(jobAction) && jobInput.isRunning()) {
                // The job is only marked and its current program destroyed; it is not ended here,
                // and with no process at this moment it is only marked.
                jobInput.cancelled = true;
                Process process = jobInput.process;
                if (process != null) {
                    process.destroy();
                }
            } else if ("cancel".equals(jobAction) && (jobInput.status == JobInput.Status.WAITING || jobInput.status == JobInput.Status.HELD)) {
                jobInput.cancelled = true;
                // A job that never ran ends at once with a JobOutput that has no initiator and so
                // no start time.
                EBP.endJob(jobInput, new JobOutput(jobInput, null), 0, "S222", null);
            } else {
                throw new IllegalStateException("Failure: action " + jobAction + " is not possible for job " + jobId + " in status " + jobInput.status);
            }
            EBP.queueLock.notifyAll();
            return EBP.log(true, "HCI300I", jobAction, jobInput.jobName, jobId, userName);
        }
    }

    /**
     * @return true when a held job of that name was released
     */
    public boolean releaseAllJobsWithName(String jobName) {
        synchronized (EBP.queueLock) {
            // Name match ignores case; collecting the matches first lets the result tell whether
            // any job was released.
            List<JobInput> held = EBP.inputQueue.values().stream()
                    .filter(job -> job.jobName.equalsIgnoreCase(jobName) && job.status == JobInput.Status.HELD).collect(Collectors.toList());
            held.forEach(job -> job.status = JobInput.Status.WAITING);
            EBP.queueLock.notifyAll();
            return !held.isEmpty();
        }
    }

    /**
     * Routes the output file lst of step stepName to a destination and queue.
     *
     * @return the message, or null when the job has no output yet
     */
    public String updateDestination(Integer jobId, String stepName, String queueName, String newDestination, String lst) {
        // An unknown job is an error, while a known job without output gives null.
        if (!EBP.inputQueue.containsKey(jobId)) {
            throw new IllegalArgumentException("Failure: job " + jobId + " not found");
        }
        JobOutput jobOutput = EBP.outputQueue.get(jobId);
        if (jobOutput == null) {
            return null;
        }
        // First step and first file with those exact names; either missing throws
        // IllegalArgumentException. The change is made on the output's own step objects, so
        // getJobByIdSafely shows it at once.
        JobDetails.OutputFile file = jobOutput.steps.stream().filter(step -> step.name.equals(stepName)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Failure: step " + stepName + " not found in job " + jobId)).files.stream()
                .filter(output -> output.name.equals(lst)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Failure: file " + lst + " not found in step " + stepName));
        file.destination = newDestination;
        file.queue = queueName;
        return EBP.log(true, "HCI301I", lst, stepName, jobId, newDestination, queueName);
    }

    public PurgeJobEnum purgeJob(Integer jobId) throws IOException {
        // The int field is compared with the Integer argument by unboxing, so values are compared
        // and a null jobId throws NullPointerException.
        return purge(job -> job.jobId == jobId);
    }

    /**
     * Name match ignores case.
     */
    public PurgeJobEnum purgeAllAllJobsWithName(String jobName) throws IOException {
        return purge(job -> job.jobName.equalsIgnoreCase(jobName));
    }

    public PurgeJobEnum purgeAllJobs() throws IOException {
        // Matches every job in the input queue.
        return purge(job -> true);
    }

    /** Purges the matching jobs that do not run */
    private PurgeJobEnum purge(Predicate<JobInput> matching) throws IOException {
        synchronized (EBP.queueLock) {
            // Matches are collected into a list before any job is purged, so purging never runs
            // while the queue's stream is being walked.
            List<JobInput> jobs = EBP.inputQueue.values().stream().filter(matching).collect(Collectors.toList());
            // No match gives NO_JOBS_FOUND and matches that are all running give JOBS_NOT_PURGED.
            // One purge suffices for JOBS_PURGED, e.g. three matches with one running give
            // JOBS_PURGED and the running job stays.
            PurgeJobEnum result = jobs.isEmpty() ? PurgeJobEnum.NO_JOBS_FOUND : PurgeJobEnum.JOBS_NOT_PURGED;
            for (JobInput jobInput : jobs) {
                if (!jobInput.isRunning()) {
                    EBP.purgeJob(jobInput, EBP.outputQueue.get(jobInput.jobId));
                    result = PurgeJobEnum.JOBS_PURGED;
                }
            }
            return result;
        }
    }

    /**
     * Submits a job's deck again as a new job that starts at the step; with jobcontrol, CA-11 rolls
     * back what the job's earlier run did.
     *
     * @return the message naming the new job and its id
     */
    public String restartJob(RestartJobDTO restartJobDTO, String userName) throws IOException {
        // Only a known job that is not running can restart; WAITING and HELD jobs are accepted
        // too.
        JobInput jobInput = EBP.inputQueue.get(restartJobDTO.jobId);
        if (jobInput == null || jobInput.isRunning()) {
            throw new IllegalArgumentException("Failure: job " + restartJobDTO.jobId + (jobInput == null ? " not found" : " is running"));
        }
        // The deck comes from the spooled JOB INPUT file, so a missing file throws
        // NoSuchFileException, an IOException.
        List<String> lines = Files.readAllLines(new File(EBP.spoolDir(jobInput.jobId), "JOB INPUT").toPath(), EBPConfig.getDefaultJobCharset());
        // A named step must exist among the parsed steps, matched case-sensitively; a null
        // stepName skips the check.
        if (restartJobDTO.stepName != null && JobCard.parse(lines).jobSteps.stream().noneMatch(step -> step.stepName.equals(restartJobDTO.stepName))) {
            throw new IllegalArgumentException("Failure: step " + restartJobDTO.stepName + " not found in job " + jobInput.jobId);
        }
        // Reuses the old job's parameter values and passes its id and the restart step to the new
        // submission.
        return EBP.submitJob(lines, userName, jobInput.values, restartJobDTO.jobcontrol ? JobInput.JobControlType.JOBCONTROLRESTART
                : JobInput.JobControlType.NONE, jobInput.jobId, restartJobDTO.stepName);
    }

    /**
     * Writes every job of this node's queues to the database object store.
     */
    public void migrateMemoryToDBObjectStore(String userName) {
        // Fails before writing anything when no database is set; a job without output is stored
        // with null output.
        JobPersistenceDB db = database();
        EBP.inputQueue.values().forEach(jobInput -> db.storeJob(jobInput, EBP.outputQueue.get(jobInput.jobId)));
        EBP.log(true, "HCI302I", EBP.inputQueue.size(), userName);
    }

    /**
     * Deletes the step assigns of the jobs that do not run on this node, as a crash leaves them.
     */
    public void cleanStepAssign() {
        JobPersistenceDB db = database();
        // Step assigns are kept only for jobs in this node's input queue that are running; those
        // of unknown or non-running jobs are deleted.
        for (int jobId : db.getStepAssignJobIds()) {
            JobInput jobInput = EBP.inputQueue.get(jobId);
            if (jobInput == null || !jobInput.isRunning()) {
                db.deleteStepAssigns(jobId);
            }
        }
    }

    /**
     * A null from getInstance becomes an IllegalStateException naming the db.url setting.
     */
    private static JobPersistenceDB database() {
        JobPersistenceDB db = JobPersistenceDB.getInstance();
        if (db == null) {
            throw new IllegalStateException("Failure: no EBP database is set (db.url)");
        }
        return db;
    }
}
