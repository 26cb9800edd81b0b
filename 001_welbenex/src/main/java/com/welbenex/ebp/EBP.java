package com.welbenex.ebp;

import com.welbenex.api.dto.EBPPlexActionDTO;
import com.welbenex.jcl.JobCard;
import com.welbenex.persistence.JobPersistenceDB;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Elastic Batch Platform: the job queues and ids, the initiators that run the jobs, the plex
 * poller, purging, and the EBP message log (messages.properties).
 */
public class EBP {
    public static final String ADMINROLE = "ADMIN";
    public static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** The services of EBP's servlets */
    public enum Services { PURGE }

    /** A service's request parameters and reply values */
    public static class ParmsDict extends LinkedHashMap<String, String> {
        private static final long serialVersionUID = 1L;
    }

    /** Every job of this node by id, until it is purged */
    public static final Map<Integer, JobInput> inputQueue = new ConcurrentSkipListMap<>();
    /** The output of the jobs that run or have run, by id */
    public static final Map<Integer, JobOutput> outputQueue = new ConcurrentSkipListMap<>();
    /** Guards the jobs' status changes; initiators wait on it for work */
    public static final Object queueLock = new Object();
    public static RAC OurRAC;

    private static final Logger logger = LoggerFactory.getLogger(EBP.class);
    private static final Properties messages = new Properties();
    private static final AtomicInteger lastJobId = new AtomicInteger();
    private static final List<Thread> threads = new ArrayList<>();

    static {
        // A missing or unreadable messages.properties fails class loading, so EBP cannot be used
        // at all without it.
        try (InputStream in = EBP.class.getResourceAsStream("/messages.properties")) {
            messages.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Issue with reading messages.properties " + e.getMessage(), e);
        }
    }

    /**
     * Starts EBP: reads the settings, opens the database, records this node ACTIVE and starts the
     * initiators (initiator.NAME=classes) and the plex poller.
     */
    public static void start() throws IOException {
        EBPConfig.load();
        // Clears the queues so that a second start does not keep the jobs of an earlier run.
        inputQueue.clear();
        outputQueue.clear();
        String rac = EBPConfig.get("rac", "");
        OurRAC = rac.isEmpty() ? null : new RAC(rac);
        JobPersistenceDB.open();
        Map<String, String> initiators = EBPConfig.getAll("initiator.");
        // With no initiator settings there is still one initiator, INIT1, which runs class A.
        if (initiators.isEmpty()) {
            initiators.put("initiator.INIT1", "A");
        }
        // The thread name is the setting name without its prefix: initiator.INIT1 gives INIT1.
        initiators.forEach((name, classes) -> threads.add(new Initiator(name.substring("initiator.".length()), classes)));
        JobPersistenceDB db = JobPersistenceDB.getInstance();
        // The plex poller needs the database, so without one it is not started.
        if (db != null) {
            db.setNodeStatus(EBPConfig.getNodeID(), "ACTIVE");
            threads.add(new Thread(EBP::pollPlexActions, "EBP plex poller"));
        }
        threads.forEach(Thread::start);
        log(true, "HCI100I", EBPConfig.getNodeID());
    }

    /**
     * Stops the initiators and the plex poller, records this node INACTIVE and closes the database.
     */
    public static void stop() {
        // All threads are interrupted before any join, so they stop together and the wait is not
        // up to 10 seconds per thread in turn.
        threads.forEach(Thread::interrupt);
        for (Thread thread : threads) {
            try {
                thread.join(10000);
            } catch (InterruptedException e) {
                // Restores the interrupt status for the caller.
                Thread.currentThread().interrupt();
            }
        }
        // A Thread cannot be started twice, so a later start() must build new ones.
        threads.clear();
        JobPersistenceDB db = JobPersistenceDB.getInstance();
        if (db != null) {
            db.setNodeStatus(EBPConfig.getNodeID(), "INACTIVE");
        }
        JobPersistenceDB.close();
        log(true, "HCI101I", EBPConfig.getNodeID());
    }

    /**
     * Every few seconds: carries out the plex actions for the jobs of this node and deletes them.
     */
    private static void pollPlexActions() {
        while (true) {
            try {
                // An interrupt during the sleep ends the poller through the return below.
                Thread.sleep(2000);
                JobPersistenceDB db = JobPersistenceDB.getInstance();
                for (EBPPlexActionDTO action : db.getEbpPlexActions()) {
                    // Actions carry a long id and the queue is keyed by int. A job this node does
                    // not hold is skipped, and its action is left for the node that holds it.
                    JobInput jobInput = inputQueue.get(action.jobId.intValue());
                    if (jobInput == null) {
                        continue;
                    }
                    // Under queueLock no initiator can pick the job between the running check and
                    // the purge.
                    synchronized (queueLock) {
                        // A running job is not purged, but its action is still deleted below, so
                        // the request is not retried.
                        if (jobInput.isRunning()) {
                            log(true, "HCI733E", String.valueOf(jobInput.jobId));
                        } else {
                            purgeJob(jobInput, outputQueue.get(jobInput.jobId));
                            log(true, "HCI001D", "Purge job '" + jobInput.jobId + "' asked by node " + action.requestingNode);
                        }
                    }
                    db.deleteEbpPlexAction(action);
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                log(true, "HCI001E", "Issue with the plex actions " + e.getMessage());
            }
        }
    }

    /**
     * Queues a new job: parses its JOB statement, gives it an id, writes the deck to its JOB INPUT.
     *
     * @return the message naming the job and its id
     * @throws IllegalArgumentException when the deck has no JOB statement
     */
    public static String submitJob(List<String> lines, String user, ParmsDict values, JobInput.JobControlType type, Integer restartedJobId,
            String restartStepname) throws IOException {
        JobCard jobCard = JobCard.parse(lines);
        if (jobCard.jobName == null) {
            throw new IllegalArgumentException(log(true, "HCI110E"));
        }
        JobInput jobInput = new JobInput();
        jobInput.jobName = jobCard.jobName;
        jobInput.className = jobCard.jobClass;
        jobInput.priority = jobCard.jobPriority;
        // A HELD job stays queued; initiators only take WAITING jobs.
        jobInput.status = jobCard.jobHold ? JobInput.Status.HELD : JobInput.Status.WAITING;
        jobInput.ownerUser = user;
        jobInput.ownerGroups = OurRAC == null ? null : OurRAC.getGroups(user);
        jobInput.nodeID = EBPConfig.getNodeID();
        jobInput.values = values;
        jobInput.currentJobControlType = type;
        jobInput.restartedJobId = restartedJobId;
        jobInput.jobRestartStepname = restartStepname;
        jobInput.added = new Date();
        JobPersistenceDB db = JobPersistenceDB.getInstance();
        // The database sequence gives ids unique to every node on the same database. Without it
        // the counter starts at 1 in each JVM.
        jobInput.jobId = db != null ? db.nextJobId() : lastJobId.incrementAndGet();
        File spool = spoolDir(jobInput.jobId);
        // Removes what an earlier job with the same id left, e.g. after the local counter restarts
        // at 1.
        FileUtils.deleteQuietly(spool);
        spool.mkdirs();
        Files.write(new File(spool, "JOB INPUT").toPath(), lines, EBPConfig.getDefaultJobCharset());
        // Stored before it is queued, so the object store holds the job before any initiator can
        // run it.
        store(jobInput, null);
        // notifyAll under the lock wakes the initiators waiting in nextJob to look at the new job.
        synchronized (queueLock) {
            inputQueue.put(jobInput.jobId, jobInput);
            queueLock.notifyAll();
        }
        return log(true, "HCI111I", jobInput.jobName, jobInput.jobId);
    }

    /**
     * Ends a job: its status code is the abend code, else the highest RC; a job with the PURGE
     * disposition is purged.
     */
    public static void endJob(JobInput jobInput, JobOutput jobOutput, int highestRC, String abend, PrintStream jobLog) throws IOException {
        jobOutput.finished = new Date();
        // An RC of 8 gives "0008"; an abend code is kept as given.
        jobOutput.statusCode = abend != null ? abend : String.format("%04d", highestRC);
        // A cancelled job is CANCELLED even when it also abended.
        JobInput.Status status = jobInput.cancelled ? JobInput.Status.CANCELLED : abend != null ? JobInput.Status.ABENDED : JobInput.Status.ENDED;
        String code = status == JobInput.Status.ENDED ? "HCI210I" : status == JobInput.Status.ABENDED ? "HCI211E" : "HCI212I";
        jobOutput.statusMessage = log(true, jobLog, code, jobInput.jobName, jobInput.jobId, jobOutput.statusCode);
        outputQueue.put(jobInput.jobId, jobOutput);
        // The process is cleared before the status leaves RUNNING.
        jobInput.process = null;
        jobInput.status = status;
        store(jobInput, jobOutput);
        // The PURGE disposition is matched ignoring case. The purge comes after store, so it also
        // deletes the row just written.
        if ("PURGE".equalsIgnoreCase(jobInput.disposition)) {
            purgeJob(jobInput, jobOutput);
        }
    }

    /**
     * Purges a job: takes it out of both queues and deletes its spool folder and its object-store row.
     */
    public static void purgeJob(JobInput jobInput, JobOutput jobOutput) throws IOException {
        // At least one of the two must be non-null; jobInput's id wins.
        int jobId = jobInput != null ? jobInput.jobId : jobOutput.jobId;
        inputQueue.remove(jobId);
        outputQueue.remove(jobId);
        FileUtils.deleteDirectory(spoolDir(jobId));
        JobPersistenceDB db = JobPersistenceDB.getInstance();
        if (db != null) {
            db.deleteStoredJob(jobId);
        }
    }

    /** Writes a job to the object store when objectstore=db */
    private static void store(JobInput jobInput, JobOutput jobOutput) {
        JobPersistenceDB db = JobPersistenceDB.getInstance();
        // With the default objectstore=memory nothing is written, even when there is a database.
        if (db != null && "db".equals(EBPConfig.get("objectstore", "memory"))) {
            db.storeJob(jobInput, jobOutput);
        }
    }

    /**
     * @return false only for a job that this node's queues lack and the object store holds
     */
    public static boolean isJobInputInEBPCache(int jobId) {
        // An id unknown to both the queues and the object store also gives true.
        return inputQueue.containsKey(jobId) || outputQueue.containsKey(jobId) || getJobInputByJobId(jobId) == null;
    }

    /** @return the job from this node's queue, else from the object store, else null */
    public static JobInput getJobInputByJobId(Integer jobId) {
        JobPersistenceDB db = JobPersistenceDB.getInstance();
        JobInput jobInput = inputQueue.get(jobId);
        // The object store is only asked when this node's queue lacks the job.
        return jobInput != null || db == null ? jobInput : db.getStoredJob(jobId, "JOB_INPUT");
    }

    /** @return the job's output from this node's queue, else from the object store, else null */
    public static JobOutput getJobOutputByJobId(Integer jobId) {
        JobPersistenceDB db = JobPersistenceDB.getInstance();
        JobOutput jobOutput = outputQueue.get(jobId);
        return jobOutput != null || db == null ? jobOutput : db.getStoredJob(jobId, "JOB_OUTPUT");
    }

    /** @return the job's spool folder */
    public static File spoolDir(int jobId) {
        return new File(EBPConfig.get("spool", "spool"), String.valueOf(jobId));
    }

    /**
     * Parses a timestamp yyyy-MM-dd'T'HH:mm:ss.
     *
     * @return the time, or null when text is no such timestamp
     */
    public static Date parseTimestamp(String text) {
        try {
            // The text has no zone, so it is read in the JVM's default zone.
            return Date.from(LocalDateTime.parse(text, TIMESTAMP).atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Logs a message to the server log.
     *
     * @return the message text
     */
    public static String log(boolean console, String code, Object... args) {
        return log(console, null, code, args);
    }

    /**
     * Logs a message to a job's JOB LOG, and to the server log when console is true or there is no JOB LOG.
     *
     * @return the message text
     */
    public static String log(boolean console, PrintStream jobLog, String code, Object... args) {
        // An unknown code uses "{0}", so the first argument becomes the whole text.
        String text = MessageFormat.format(messages.getProperty(code, "{0}"), args);
        if (jobLog != null) {
            jobLog.println(LocalDateTime.now().format(TIMESTAMP) + " " + code + " " + text);
        }
        if (console || jobLog == null) {
            // Codes ending in E go to the error level; all others go to info.
            if (code.endsWith("E")) {
                logger.error(code + " " + text);
            } else {
                logger.info(code + " " + text);
            }
        }
        return text;
    }

    /**
     * Logs a message and sets it as the service's reply values code and message.
     */
    public static void log(ParmsDict values, String code, Object... args) {
        values.put("message", log(true, code, args));
        values.put("code", code);
    }
}
