/*
 * Runs batch jobs on a dedicated thread for each initiator started by EBP. The thread waits under
 * EBP.queueLock for a WAITING job of its classes and marks it RUNNING. It then rereads the job's
 * JOB INPUT deck and runs each step's program through the COBOL runtime, writing to the JOB LOG in
 * the spool folder. Before each step it allocates the step's DDs as spool or dataset files. At the
 * end it hands the highest RC or the abend to EBP.endJob, which records the job's status.
 */
package com.welbenex.ebp;

import com.welbenex.api.dto.JobDetails;
import com.welbenex.ecc.CobolRuntime;
import com.welbenex.jcl.DDCard;
import com.welbenex.jcl.Disp;
import com.welbenex.jcl.JobCard;
import com.welbenex.jcl.JobControlSystem;
import com.welbenex.jcl.JobControlSystemCA11;
import com.welbenex.jcl.StepCard;
import com.welbenex.persistence.JobPersistenceDB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * An initiator: a thread that runs the waiting jobs of its job classes one at a time, highest
 * priority first, then lowest id. Each step's program runs through the COBOL runtime.
 */
public class Initiator extends Thread {
    /**
     * A job matches when its className is contained in this text, so "AB" takes classes A and B.
     */
    private final String classes;

    public Initiator(String name, String classes) {
        super(name);
        this.classes = classes;
    }

    @Override
    public void run() {
        try {
            while (true) {
                // Only an InterruptedException, which EBP.stop causes, leaves this loop and ends
                // the thread; a failing job is turned into an abend inside runJob.
                runJob(nextJob());
            }
        } catch (InterruptedException e) {
            // EBP stops
        }
    }

    /** Waits for a waiting job of this initiator's classes and marks it RUNNING */
    private JobInput nextJob() throws InterruptedException {
        synchronized (EBP.queueLock) {
            while (true) {
                // Negating the priority lets min pick the highest one, with ties going to the
                // lowest id: priorities 5 (id 9), 5 (id 3) and 2 (id 1) give job 3.
                Optional<JobInput> next = EBP.inputQueue.values().stream()
                        .filter(job -> job.status == JobInput.Status.WAITING && classes.contains(job.className))
                        .min(Comparator.comparingInt((JobInput job) -> -job.priority).thenComparingInt(job -> job.jobId));
                if (next.isPresent()) {
                    // The status is set while the lock is still held, so no other initiator can
                    // take the same job.
                    next.get().status = JobInput.Status.RUNNING;
                    return next.get();
                }
                // wait releases the lock until submitJob calls notifyAll after queueing a new job.
                EBP.queueLock.wait();
            }
        }
    }

    private void runJob(JobInput jobInput) throws InterruptedException {
        JobOutput jobOutput = new JobOutput(jobInput, getName());
        EBP.outputQueue.put(jobInput.jobId, jobOutput);
        File spool = EBP.spoolDir(jobInput.jobId);
        File jobLogFile = new File(spool, "JOB LOG");
        Charset charset = EBPConfig.getDefaultJobCharset();
        JobPersistenceDB db = JobPersistenceDB.getInstance();
        int highestRC = 0;
        String abend = null;
        // The JOB LOG is opened for appending, so a restarted job keeps its earlier log lines;
        // autoflush makes each message visible at once.
        try (PrintStream jobLog = new PrintStream(new FileOutputStream(jobLogFile, true), true, charset)) {
            try {
                EBP.log(false, jobLog, "HCI200I", jobInput.jobName, jobInput.jobId, getName());
                JobCard jobCard = JobCard.parse(Files.readAllLines(new File(spool, "JOB INPUT").toPath(), charset));
                JobControlSystem jobControl = new JobControlSystemCA11();
                jobControl.printPreviousJobStepHistory(jobLog, jobInput);
                Map<String, Integer> gdgBases = new HashMap<>();
                boolean skipping = jobInput.jobRestartStepname != null;
                for (StepCard step : jobCard.jobSteps) {
                    // Once the restart step is reached, skipping stays false, so every later step
                    // runs.
                    skipping = skipping && !step.stepName.equals(jobInput.jobRestartStepname);
                    if (skipping) {
                        EBP.log(false, jobLog, "HCI201I", step.stepName);
                        continue;
                    }
                    // A cancel seen between steps ends the job with S222 before the next step
                    // starts.
                    if (jobInput.cancelled) {
                        abend = "S222";
                        break;
                    }
                    jobControl.fixFilesOfStep(jobLog, jobInput, jobCard, step);
                    Map<String, String> dds = allocate(jobInput.jobId, step, gdgBases, charset);
                    if (db != null) {
                        step.stepDDs.stream().filter(dd -> dd.ddDSN != null)
                                .forEach(dd -> db.insertStepAssign(jobInput.jobId, step.stepName, dd.ddDSN));
                    }
                    JobDetails.Step result = new JobDetails.Step(step.stepName);
                    jobOutput.steps.add(result);
                    // The program is the file named after PGM in the pgmlib folder; a missing or
                    // non-executable file gives S806, like a module that cannot be found.
                    File program = new File(EBPConfig.get("pgmlib", "stubs/pgm"), String.valueOf(step.pgm));
                    if (!program.canExecute()) {
                        result.abend = "S806";
                        EBP.log(false, jobLog, "HCI202E", step.stepName, step.pgm);
                    } else {
                        jobInput.process = CobolRuntime.start(program, step.parm, dds, jobLogFile);
                        try {
                            result.rc = jobInput.process.waitFor();
                        } catch (InterruptedException e) {
                            // The child process is killed before the interrupt is passed up, so
                            // EBP.stop does not leave it running.
                            jobInput.process.destroy();
                            throw e;
                        }
                        jobInput.process = null;
                        if (jobInput.cancelled) {
                            result.abend = "S222";
                            result.rc = null;
                        } else {
                            // The job's RC is the highest step RC: steps ending with 4, 0 and 8
                            // give 8, which endJob formats as 0008.
                            highestRC = Math.max(highestRC, result.rc);
                        }
                    }
                    EBP.log(false, jobLog, "HCI203I", step.stepName, result.abend != null ? result.abend : result.rc);
                    for (DDCard dd : step.stepDDs) {
                        // The abnormal disposition applies only when the step abended; otherwise
                        // the normal one decides whether the dataset file is deleted.
                        if (dd.ddDSN != null && (result.abend != null ? dd.ddDispAbnormal : dd.ddDispNormal) == Disp.DELETE) {
                            new File(dd.path).delete();
                        }
                    }
                    jobControl.saveJobDDHistory(jobInput, step);
                    if (db != null) {
                        db.deleteStepAssigns(jobInput.jobId);
                    }
                    String[] files = new File(spool, step.stepName).list();
                    // The step's output files are whatever the step's spool folder holds after the
                    // run, sorted by name.
                    result.files = Arrays.stream(files == null ? new String[0] : files).sorted().map(JobDetails.OutputFile::new).collect(Collectors.toList());
                    if (result.abend != null) {
                        abend = result.abend;
                        break;
                    }
                }
            } catch (InterruptedException e) {
                // This is rethrown without calling endJob, so an interrupted job stays RUNNING
                // while the thread stops.
                throw e;
            } catch (Exception e) {
                // Any other failure, such as bad JCL or a file error, ends the job as JCL ERROR.
                abend = "JCL ERROR";
                EBP.log(true, jobLog, "HCI204E", jobInput.jobId, e.toString());
            }
            EBP.endJob(jobInput, jobOutput, highestRC, abend, jobLog);
        } catch (IOException e) {
            EBP.log(true, "HCI204E", jobInput.jobId, e.toString());
        }
    }

    /**
     * Allocates a step's DDs: SYSOUT and in-stream DDs become spool files STEP/DDNAME (the further
     * parts of a concatenation STEP/DDNAME.2, .3, ...), datasets files of the datasets folder; a NEW
     * dataset is created empty.
     *
     * @return the DDs' paths by DD name, a concatenation's joined with ':'
     */
    private static Map<String, String> allocate(int jobId, StepCard step, Map<String, Integer> gdgBases, Charset charset) throws IOException {
        Map<String, String> dds = new LinkedHashMap<>();
        for (DDCard dd : step.stepDDs) {
            // A concatenated DD takes the name of the DD it continues, so all of its parts are
            // listed under one name.
            String ddName = dd.concatenatedPrior != null ? dd.concatenatedPrior.ddName : dd.ddName;
            File file;
            if (dd.sysout != null || dd.inStream != null) {
                // The suffix counts the paths already stored: with one path present, the second
                // part becomes DDNAME.2.
                file = new File(EBP.spoolDir(jobId), step.stepName + "/" + ddName + (dds.containsKey(ddName) ? "." + (dds.get(ddName).split(":").length + 1) : ""));
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), dd.inStream != null ? dd.inStream : List.of(), charset);
            } else if (dd.ddDSN != null) {
                file = datasetFile(dd, gdgBases);
                if (dd.ddDispStatus == Disp.NEW) {
                    file.getParentFile().mkdirs();
                    // A NEW dataset is created empty; opening the stream also empties an existing
                    // file of that name.
                    new FileOutputStream(file).close();
                }
            } else {
                // A DD with neither SYSOUT, in-stream data nor DSN gets no file and no entry in
                // the map.
                continue;
            }
            dd.path = file.getAbsolutePath();
            dds.merge(ddName, dd.path, (paths, path) -> paths + ":" + path);
        }
        return dds;
    }

    /**
     * @return the dataset's file: DSN, DSN/MEMBER or, for a GDG, DSN.GggggV00, where generation 0
     *         is the highest on disk when the job first refers to the base
     */
    private static File datasetFile(DDCard dd, Map<String, Integer> gdgBases) {
        File datasets = new File(EBPConfig.get("datasets", "datasets"));
        if (dd.ddGDGorPDS == null) {
            return new File(datasets, dd.ddDSN);
        }
        if (!dd.hasGDG()) {
            return new File(datasets, dd.ddDSN + "/" + dd.ddGDGorPDS);
        }
        // gdgBases lives for the whole job, so the base is found once per GDG and a (+1) written
        // in one step is still (+1) in the next.
        int base = gdgBases.computeIfAbsent(dd.ddDSN, dsn -> {
            Pattern generation = Pattern.compile(Pattern.quote(dsn) + "\\.G(\\d{4})V00");
            String[] names = datasets.list();
            return Arrays.stream(names == null ? new String[0] : names).map(generation::matcher).filter(Matcher::matches)
                    .mapToInt(m -> Integer.parseInt(m.group(1))).max().orElse(0);
        });
        // With A.B.G0003V00 as the highest file on disk, (+1) gives A.B.G0004V00 and (0) gives
        // A.B.G0003V00.
        return new File(datasets, String.format("%s.G%04dV00", dd.ddDSN, base + Integer.parseInt(dd.ddGDGorPDS)));
    }
}
