/*
 * Records which datasets each step's DDs used, and with what disposition, during a normal job run,
 * and on a restart reads those records back to undo what the earlier run left behind before steps
 * run again. saveJobDDHistory stores rows under the current job id for JOBCONTROL runs, and
 * getJobDDHistory loads the rows of restartedJobId for JOBCONTROLRESTART runs. fixFilesOfStep
 * splits that history into GDG and flat rows. It passes them to two helpers: one shifts the
 * relative GDG generation numbers in the current step's DDs, and the other deletes flat files
 * marked DELETE for that step. All storage goes through the handle taken from
 * JobPersistenceDB.getInstance(), and the one mutable field only limits a log message.
 */
package com.welbenex.jcl;

import com.welbenex.api.dto.JobDDHistoryDTO;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.persistence.JobPersistenceDB;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Implements a JobControlSystem that provides CA-11-like functionality
 * most notably by providing easy restart/rollback functionality
 */

public class JobControlSystemCA11 implements JobControlSystem {
    private final JobPersistenceDB persistence;

    public JobControlSystemCA11() {
        this.persistence = JobPersistenceDB.getInstance();
    }

    @Override
    public void printPreviousJobStepHistory(PrintStream jobPrintStream, JobInput jobInput) {
        // Only restart runs list the earlier run's steps; their return codes come from the EBP job
        // output of restartedJobId.
        if (jobInput.currentJobControlType != JobInput.JobControlType.JOBCONTROLRESTART) {
            return;
        }
        // Any exception, such as a missing job output, silently drops the listing so the restarted
        // job still proceeds.
        try {
            JobOutput jobOutput = EBP.getJobOutputByJobId(jobInput.restartedJobId);
            Map<String, Integer> stepNamesWithRC = jobOutput.getStepNamesWithRC();
            EBP.log(false, jobPrintStream, "HCI001D", "Previous job had executed these steps:");
            for (Map.Entry<String, Integer> entry : stepNamesWithRC.entrySet()) {
                EBP.log(false, jobPrintStream, "HCI001D",
                        "Step with name:" + entry.getKey() + " was executed with RC " + entry.getValue());
            }

        } catch (Exception e) {
            // ignore

        }

    }

    @Override
    public void saveJobDDHistory(JobInput jobInput, StepCard stepCard) {
        // Only first runs record history, so a restart adds no rows to the history it reads back.
        if (jobInput.currentJobControlType != JobInput.JobControlType.JOBCONTROL) {
            return;
        }
        List<JobDDHistoryDTO> historyDTOs = new ArrayList<>();
        for (DDCard dd : stepCard.stepDDs) {
            int jobId = jobInput.getJobId();
            String stepName = stepCard.stepName;
            // A DD concatenated to a prior one is recorded under that prior DD's name, so every
            // member of a concatenation shares one DD name.
            String ddName = dd.concatenatedPrior != null ? dd.concatenatedPrior.ddName : dd.ddName;
            String dsn = dd.ddDSN;
            String path = dd.getAbsolutePath();
            JobDDHistoryDTO.CatalogType type = dd.ddDCB.isTapeDCB() ? JobDDHistoryDTO.CatalogType.TAPE : JobDDHistoryDTO.CatalogType.NORMAL;
            // DDs without a DSN or name produce no row.
            if (dd.ddDSN == null || ddName == null) {
                continue;
            }
            JobDDHistoryDTO.FileType fileType = dd.hasGDG() ? JobDDHistoryDTO.FileType.GDG : JobDDHistoryDTO.FileType.FLAT;

            JobDDHistoryDTO.Disposition disposition = JobDDHistoryDTO.Disposition.SHR;
            if (fileType == JobDDHistoryDTO.FileType.FLAT) {
                // For example, DISP=(NEW,CATLG,CATLG) becomes DELETE, DISP=(NEW,CATLG,DELETE)
                // becomes NEW and DISP=OLD becomes SHR.
                disposition = dd.ddDispStatus == Disp.NEW ? JobDDHistoryDTO.Disposition.NEW : JobDDHistoryDTO.Disposition.SHR;
                // a new file cataloged on both normal and abnormal end has to be deleted on restart
                if (dd.ddDispNormal != null && dd.ddDispNormal == Disp.CATLG
                        && dd.ddDispStatus == Disp.NEW
                        && dd.ddDispAbnormal != null && dd.ddDispAbnormal == Disp.CATLG) {
                    disposition = JobDDHistoryDTO.Disposition.DELETE;
                }
            } else {
                // GDG rows are only NEW or SHR; the NEW rows are what
                // numberOfTimesDispNewInHistory counts on restart.
                disposition = dd.ddDispStatus == Disp.NEW ? JobDDHistoryDTO.Disposition.NEW : JobDDHistoryDTO.Disposition.SHR;
            }
            JobDDHistoryDTO dto = new JobDDHistoryDTO(jobId, stepName, ddName, dsn, path, type, disposition, fileType);
            historyDTOs.add(dto);

        }
        // Steps with no recordable DD cause no write.
        if (!historyDTOs.isEmpty()) {
            persistence.storeJobDDHistoryEntries(historyDTOs);
        }

    }

    @Override
    public List<JobDDHistoryDTO> getJobDDHistory(JobInput jobInput) {
        // Non-restart runs get an empty list, which makes both fix helpers return at once.
        if (jobInput.currentJobControlType != JobInput.JobControlType.JOBCONTROLRESTART) {
            return Collections.emptyList();
        }
        return persistence.getJobDDHistoryEntriesByJobId(jobInput.restartedJobId);

    }

    /**
     * Keeps the skip reason from being logged more than once per instance, however often
     * fixFilesOfStep is called.
     */
    private boolean loggedCA_11_SKIPPED = false;

    @Override
    public void fixFilesOfStep(PrintStream jobPrintStream, JobInput jobInput, JobCard jobCard, StepCard stepCard) {
        if (jobInput.currentJobControlType != JobInput.JobControlType.JOBCONTROLRESTART) {
            return;
        }
        if (jobInput.jobRestartStepname == null) {
            if (!loggedCA_11_SKIPPED) {
                EBP.log(false, jobPrintStream, "HCI001I", "Restart step no specified. Not applying CA-11 rollbacks");
                loggedCA_11_SKIPPED = true;
            }
            return;
        }
        // Restarting at the first step means no earlier step ran, so there is nothing to roll
        // back; this name check is case-sensitive, while the helpers compare step names ignoring
        // case.
        if (!jobCard.jobSteps.isEmpty() && jobCard.jobSteps.get(0).stepName.equals(jobInput.jobRestartStepname)) {
            if (!loggedCA_11_SKIPPED) {
                EBP.log(false, jobPrintStream, "HCI001I", "Restart step " + jobInput.jobRestartStepname + " is the first one. Not applying CA-11 rollbacks");
                loggedCA_11_SKIPPED = true;
            }
            return;
        }
        List<JobDDHistoryDTO> jobHistory = getJobDDHistory(jobInput);

        List<JobDDHistoryDTO> gdgJobHistory = jobHistory.stream()
                .filter(j -> j.fileType == JobDDHistoryDTO.FileType.GDG).collect(Collectors.toList());
        List<JobDDHistoryDTO> flatJobHistory = jobHistory.stream()
                .filter(j -> j.fileType == JobDDHistoryDTO.FileType.FLAT).collect(Collectors.toList());
        fixGDGGenerationsofStep(jobPrintStream, jobInput.jobRestartStepname, jobCard, stepCard, gdgJobHistory);
        fixFlatFileStep(jobPrintStream, jobCard, stepCard, flatJobHistory);

    }

    private void fixFlatFileStep(PrintStream jobPrintStream, JobCard jobCard, StepCard stepCard, List<JobDDHistoryDTO> flatJobHistory) {
        if (flatJobHistory.isEmpty()) {
            return;
        }
        // Finds the job step whose name matches stepCard ignoring case; only the first match is
        // handled because of the break below.
        for (StepCard sc : jobCard.jobSteps) {
            if (!sc.stepName.equalsIgnoreCase(stepCard.stepName)) {
                continue;
            }

            List<DDCard> flatFiles = sc.stepDDs.stream().filter(dd -> !dd.hasGDG()).collect(Collectors.toList());
            for (DDCard dd : flatFiles) {
                // A DD matches a history row with the same DSN, this step's name and DELETE
                // disposition; the history holds rows from every step, and any single match is
                // enough.
                JobDDHistoryDTO jobHistory = flatJobHistory.stream()
                        .filter(dto -> dto.ddDSN.equalsIgnoreCase(dd.ddDSN)
                                && dto.stepName.equalsIgnoreCase(stepCard.stepName)
                                && dto.disposition == JobDDHistoryDTO.Disposition.DELETE
                        ).findAny().orElse(null);
                if (jobHistory != null) {

                    try {
                        File f = new File(jobHistory.filePath);
                        // A failed delete counts as an error only if the file still exists, so a
                        // file that is already gone is logged as deleted.
                        if (!f.delete() && f.exists()) {
                            throw new IOException("the file could not be deleted");
                        }
                        EBP.log(false, jobPrintStream, "HCI001D",
                                "CA-11 - Deleted file " + jobHistory.ddDSN + " with file path" + jobHistory.filePath);

                    } catch (Exception e) {
                        // Failures are only logged, and processing continues with the next DD.
                        EBP.log(false, jobPrintStream, "HCI001D",
                                "Failed to delete file " + jobHistory.ddDSN + " with file path" + jobHistory.filePath + " due to " + e.getMessage());
                    }

                }
            }
            break;

        }

    }

    /**
     * Rewrites in place the relative generation of every GDG DD in the step matching stepCard,
     * subtracting how often earlier steps created that dataset as NEW. If restartStep matches no
     * step, takeWhile keeps every step, so NEW rows of all steps are counted.
     */
    public void fixGDGGenerationsofStep(PrintStream jobPrintStream, String restartStep, JobCard jobCard, StepCard stepCard, List<JobDDHistoryDTO> history) {


        if (history.isEmpty()) {
            return;
        }

        // names of the steps preceding the restart step
        List<String> result = IntStream.range(0, jobCard.jobSteps.size())
                .takeWhile(i -> !jobCard.jobSteps.get(i).stepName.equals(restartStep))
                .mapToObj(jobCard.jobSteps::get)
                .map(s -> s.stepName).collect(Collectors.toList());
        for (StepCard sc : jobCard.jobSteps) {
            if (!sc.stepName.equalsIgnoreCase(stepCard.stepName)) {
                continue;
            }
            List<DDCard> gdgDDs = sc.stepDDs.stream().filter(dd -> dd.hasGDG()).collect(Collectors.toList());
            if (gdgDDs.isEmpty()) {
                continue;
            }
            for (DDCard dd : gdgDDs) {
                // For example, if steps S1 and S2 run before restart step S3 and each wrote
                // dataset X as NEW, count is 2, and a DD for X in S3 with (+1) becomes -1.
                int count = numberOfTimesDispNewInHistory(dd.ddDSN, result, history);
                String oldGdg = dd.ddGDGorPDS;
                // The DDCard itself is changed, so running this twice on the same card subtracts
                // the count twice.
                dd.ddGDGorPDS = subtractFromGDGVersion(dd.ddGDGorPDS, count);
                String newGDG = dd.ddGDGorPDS;
                EBP.log(false, jobPrintStream, "HCI001D", "Replacing the " + dd.ddDSN + " generation number GDG (" + oldGdg + ") in step " + sc.stepName + " with new one (" + newGDG + ")");


            }
            break;

        }
    }

    /**
     * Takes "+n", "-n", a bare "n" or "0" and returns "+n" for a positive result, "-n" for a
     * negative one and "0" for zero. For example, "+2" minus 1 gives "+1", and "0" minus 1 gives
     * "-1"; non-numeric input throws NumberFormatException from parseInt.
     */
    public static String subtractFromGDGVersion(String input, int toSubtract) {
        if (input.equals("0")) {
            input = "+0";
        }
        int original;
        if (input.startsWith("+")) {
            original = Integer.parseInt(input.substring(1));

        } else if (input.startsWith("-")) {
            // Integer.parseInt accepts the leading minus, so "-3" parses to -3 just as a bare "3"
            // parses to 3 in the next branch.
            original = Integer.parseInt(input);

        } else {
            original = Integer.parseInt(input);
        }

        int result = original - toSubtract;
        if (result > 0) {
            return "+" + result;
        } else if (result < 0) {
            return String.valueOf(result);
        } else {
            return "0";
        }
    }

    /**
     * Sums, over each skipped step, the history rows with this DSN and step name (both ignoring
     * case) and NEW disposition; a step name listed twice is counted twice.
     */
    private int numberOfTimesDispNewInHistory(String ddDSN, List<String> skippedSteps, List<JobDDHistoryDTO> history) {
        int skippedNewDisp = 0;
        for (String step : skippedSteps) {
            skippedNewDisp += history.stream()
                    .filter(dto -> dto.ddDSN.equalsIgnoreCase(ddDSN) && dto.stepName.equalsIgnoreCase(step) && dto.disposition == JobDDHistoryDTO.Disposition.NEW)
                    .collect(Collectors.toList()).size();
        }
        return skippedNewDisp;
    }

}
