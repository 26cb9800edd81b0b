/*
 * Checks the job list, count, details, spool file, JCL and process routes against one server that
 * holds three known jobs. The setup submits ALPHA and waits for it to end, so its output is on the
 * OUTPUT queue with status code 0000. It then submits ALPHA and BETA in class Z, which the listing
 * assertions expect to stay waiting. The expected names such as ALPHA1 rely on these three jobs
 * getting ids 1, 2 and 3 in submit order.
 */
package com.welbenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 6-12: lists, counts, details, files, the JCL and the running step's process.
 */
class JobListTest extends EBPTestServer {
    /**
     * Id of the job that ran to its end; the details, preview, download and JCL tests all read its
     * output.
     */
    private static int ended;
    /**
     * 150 lines, more than the 100 the preview keeps, so a preview and a download of the same file
     * give different results.
     */
    private static final String LINES = "line\n".repeat(150);

    @BeforeAll
    static void startServer() throws Exception {
        start();
        // The script execs sleep for 30 seconds, so a job that runs SLEEPER has a step that stays
        // running long enough to look up its process.
        program("SLEEPER", "exec sleep 30");
        ended = submit("//ALPHA JOB CLASS=A\n//STEP1 EXEC PGM=IEBGENER\n//SYSUT1 DD *\n" + LINES + "/*\n//SYSUT2 DD SYSOUT=*\n");
        // Waiting here makes sure ALPHA has ended before the class Z jobs are queued behind it.
        await(ended, null);
        submit("//ALPHA JOB CLASS=Z,PRTY=5\n//S EXEC PGM=IEFBR14\n");
        submit("//BETA JOB CLASS=Z,PRTY=3\n//S EXEC PGM=IEFBR14\n");
    }

    private static List<String> names(String query) throws Exception {
        List<String> names = new ArrayList<>();
        // Each job is turned into its name followed by its id, so "ALPHA" with id 2 gives
        // "ALPHA2", and one list checks both which jobs came back and their order.
        JSON.readTree(http("GET", "/api/job?" + query, null).body()).forEach(job -> names.add(job.path("name").asText() + job.path("id").asInt()));
        return names;
    }

    @Test
    void listFiltersSortsAndPages() throws Exception {
        // The name filter ignores case and matches part of the name: "alp" finds both ALPHA jobs.
        assertEquals(List.of("ALPHA1", "ALPHA2"), names("name=alp"));
        assertEquals(List.of("ALPHA2", "BETA3"), names("status=waiting&propertyClass=Z"));
        assertEquals(List.of("BETA3"), names("priority=3&numberOfJobs=1"));
        // Only the ended job is on the OUTPUT queue with status code 0000.
        assertEquals(List.of("ALPHA1"), names("queue=OUTPUT&statuscode=0000"));
        // The lower-case class z still matches Z; sorting by name descending puts BETA3 before
        // ALPHA2.
        assertEquals(List.of("BETA3", "ALPHA2"), names("propertyClass=z&sortBy=name&sortDirection=desc"));
        // Sorting by priority descending puts ALPHA2 (PRTY 5) ahead of BETA3 (PRTY 3), and size 1
        // keeps only the first.
        assertEquals(List.of("ALPHA2"), names("sortBy=priority&sortDirection=desc&start=0&size=1"));
        // In the default order ALPHA1, ALPHA2, BETA3, start=1 skips one record and size=1 keeps
        // the next.
        assertEquals(List.of("ALPHA2"), names("start=1&size=1"));
        assertEquals(500, http("GET", "/api/job?sortBy=nosuch", null).statusCode());
    }

    @Test
    void countsTheSameFilters() throws Exception {
        // The count applies the name filter but not the paging: size=1 still gives 2.
        assertEquals("{\"numberOfRecords\":2}", http("GET", "/api/job/numberOfRecords?name=ALPHA&size=1", null).body());
    }

    @Test
    void detailsShowStepsAndFiles() throws Exception {
        JsonNode job = details(ended);
        assertEquals("STEP1", job.path("steps").path(0).path("name").asText());
        assertEquals(0, job.path("steps").path(0).path("rc").asInt());
        assertEquals(List.of("SYSUT1", "SYSUT2"), job.path("steps").path(0).path("files").findValuesAsText("name"));
        assertEquals("[\"JOB INPUT\",\"JOB LOG\"]", job.path("jobFiles").toString());
        // An unknown id does not fail; the details come back with a null id.
        assertTrue(details(999).path("id").isNull());
    }

    @Test
    void previewCutsAfter100LinesAndDownloadSendsTheFile() throws Exception {
        String preview = http("GET", "/api/job/" + ended + "/preview?step=STEP1&file=SYSUT2", null).body();
        assertEquals(100, preview.split("\n").length);
        assertEquals(LINES, http("GET", "/api/job/" + ended + "/downloadfile?step=STEP1&file=SYSUT2", null).body());
        assertEquals(500, http("GET", "/api/job/" + ended + "/preview?step=STEP1&file=NOSUCH", null).statusCode());
        // A missing file in a preview answers 500, while a missing step in a download answers 404.
        assertEquals(404, http("GET", "/api/job/" + ended + "/downloadfile?step=NOSUCH&file=SYSUT2", null).statusCode());
    }

    @Test
    void jclIsTheSubmittedDeck() throws Exception {
        assertTrue(http("GET", "/api/job/" + ended + "/jcl", null).body().startsWith("//ALPHA JOB CLASS=A\n//STEP1 EXEC PGM=IEBGENER\n"));
        HttpResponse<String> unknown = http("GET", "/api/job/999/jcl", null);
        assertEquals(List.of(400, "No files found!"), List.of(unknown.statusCode(), unknown.body()));
    }

    @Test
    void processIsTheRunningStepsProgram() throws Exception {
        int id = submit("//SLEEP JOB CLASS=B\n//S EXEC PGM=SLEEPER\n");
        HttpResponse<String> process = http("GET", "/api/job/" + id + "/process", null);
        // Right after submit the step's program may not have started, so the route is polled up to
        // 100 times, 100 ms apart.
        for (int i = 0; i < 100 && process.statusCode() != 200; i++, Thread.sleep(100)) {
            process = http("GET", "/api/job/" + id + "/process", null);
        }
        // The body is a PID; because the script execs sleep, that process's command ends with
        // sleep.
        assertTrue(ProcessHandle.of(Long.parseLong(process.body())).get().info().command().get().endsWith("sleep"));
        http("POST", "/api/job/" + id + "/cancel", null);
        await(id, null);
        process = http("GET", "/api/job/" + id + "/process", null);
        // Once the job has been cancelled and has ended, the route answers 500 with a not-running
        // message.
        assertEquals(List.of(500, "Failure: job " + id + " is not running"), List.of(process.statusCode(), process.body()));
    }
}
