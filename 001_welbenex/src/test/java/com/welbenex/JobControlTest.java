/*
 * Exercises job control over HTTP on a server whose initiators take classes A and B, so a class Z
 * job waits until its class is changed or it is cancelled. SLEEPER is a shell program that sleeps
 * 30 seconds and keeps a job running while holds, cancels and purges are tried on it. Each test
 * submits its own jobs and polls their details, since jobs run apart from the requests.
 */
package com.welbenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 13-19: changing, holding, releasing, cancelling, routing and purging jobs.
 */
class JobControlTest extends EBPTestServer {

    @BeforeAll
    static void startServer() throws Exception {
        start();
        // exec replaces the shell with sleep, so the process started for the step is the sleep
        // itself.
        program("SLEEPER", "exec sleep 30");
    }

    @Test
    void holdReleaseAndReleaseAll() throws Exception {
        // TYPRUN=HOLD makes the job HELD at submit, so it is checked at once without polling.
        int held = submit("//HOLDME JOB CLASS=A,TYPRUN=HOLD\n//S EXEC PGM=IEFBR14\n");
        assertEquals("HELD", details(held).path("status").asText());
        assertEquals(200, http("POST", "/api/job/" + held + "/release", null).statusCode());
        assertEquals("ENDED", await(held, null).path("status").asText());
        // No initiator takes class Z, so this job waits and can still be held.
        int waiting = submit("//LATER JOB CLASS=Z\n//S EXEC PGM=IEFBR14\n");
        assertEquals(200, http("POST", "/api/job/" + waiting + "/hold", null).statusCode());
        assertEquals("HELD", details(waiting).path("status").asText());
        // Class A, disposition KEEP, priority 0: once released the job can run on INIT1.
        http("PUT", "/api/job/" + waiting + "/A/KEEP/0", null);
        // releaseall takes the job name in any case: 201 while a held job of that name exists, 400
        // once none is left.
        assertEquals(201, http("PUT", "/api/job/later/releaseall", null).statusCode());
        assertEquals("ENDED", await(waiting, null).path("status").asText());
        assertEquals(400, http("PUT", "/api/job/later/releaseall", null).statusCode());
        // An ended job can no longer be held: 404.
        assertEquals(404, http("POST", "/api/job/" + waiting + "/hold", null).statusCode());
    }

    @Test
    void updateHeldJobThenThePurgeDispositionRemovesIt() throws Exception {
        int id = submit("//CHANGE JOB CLASS=A,TYPRUN=HOLD\n//S EXEC PGM=IEFBR14\n");
        // The path segments are class, disposition and priority; the details then show all three.
        assertEquals(201, http("PUT", "/api/job/" + id + "/B/PURGE/9", null).statusCode());
        JsonNode job = details(id);
        assertEquals(List.of("B", "PURGE", 9), List.of(job.path("propertyClass").asText(), job.path("disposition").asText(), job.path("priority").asInt()));
        http("POST", "/api/job/" + id + "/release", null);
        // With disposition PURGE the job is removed after it ends, so the loop waits up to about
        // 10 seconds until the details have no id; its spool folder goes too.
        for (int i = 0; i < 100 && !details(id).path("id").isNull(); i++) {
            Thread.sleep(100);
        }
        assertTrue(details(id).path("id").isNull());
        assertFalse(Files.exists(home.resolve("spool/" + id)));
        int ended = submit("//DONE JOB\n//S EXEC PGM=IEFBR14\n");
        await(ended, null);
        // A job that has ended can no longer be changed: 400.
        assertEquals(400, http("PUT", "/api/job/" + ended + "/B/KEEP/1", null).statusCode());
    }

    @Test
    void cancelRunningAndWaitingJobs() throws Exception {
        // Class B runs on INIT2; S2 should never start, because the cancel comes while S sleeps.
        int running = submit("//SLEEP JOB CLASS=B\n//S EXEC PGM=SLEEPER\n//S2 EXEC PGM=IEFBR14\n");
        await(running, "RUNNING");
        // Class Z gets no initiator, so this job is cancelled while waiting.
        int waiting = submit("//NEVER JOB CLASS=Z\n//S EXEC PGM=IEFBR14\n");
        assertEquals(200, http("POST", "/api/job/" + waiting + "/cancel", null).statusCode());
        JsonNode job = await(waiting, null);
        // A job cancelled while waiting ends CANCELLED with code S222 and no steps.
        assertEquals(List.of("CANCELLED", "S222", 0), List.of(job.path("status").asText(), job.path("statuscode").asText(), job.path("steps").size()));
        // Polls until the process endpoint answers 200, so the cancel comes once the step has a
        // process.
        while (http("GET", "/api/job/" + running + "/process", null).statusCode() != 200) {
            Thread.sleep(50);
        }
        assertEquals(200, http("POST", "/api/job/" + running + "/cancel", null).statusCode());
        job = await(running, null);
        // Cancelled while running: S222 with one step recorded, so S2 did not run.
        assertEquals(List.of("CANCELLED", "S222", 1), List.of(job.path("status").asText(), job.path("statuscode").asText(), job.path("steps").size()));
        // An unknown action on a job is a 404.
        assertEquals(404, http("POST", "/api/job/" + running + "/explode", null).statusCode());
        // An unknown job id is reported in the reply text.
        assertTrue(http("POST", "/api/job/999/cancel", null).body().startsWith("Issue with the cancel job Failure: job 999 not found"));
    }

    @Test
    void routeAnOutputFile() throws Exception {
        // IEBGENER copies the in-stream line to the SYSOUT file SYSUT2, which is the step's file
        // at index 1.
        int id = submit("//ROUTE JOB\n//STEP1 EXEC PGM=IEBGENER\n//SYSUT1 DD *\nx\n//SYSUT2 DD SYSOUT=*\n");
        await(id, null);
        // Routes file SYSUT2 of STEP1 to destination PRT1 and queue Q1; the details then show
        // both.
        String route = "/api/job/" + id + "/newdest?stepname=STEP1&lst=SYSUT2&newdestination=PRT1&queuename=Q1";
        assertEquals(201, http("PUT", route, null).statusCode());
        JsonNode file = details(id).path("steps").path(0).path("files").path(1);
        assertEquals(List.of("SYSUT2", "PRT1", "Q1"), List.of(file.path("name").asText(), file.path("destination").asText(), file.path("queue").asText()));
        // An unknown step or an unknown job is a 404, while a held job that has not run is refused
        // with 400.
        assertEquals(List.of(404, "Failure: step STEP9 not found in job " + id), reply(http("PUT", route.replace("STEP1", "STEP9"), null)));
        assertEquals(404, http("PUT", route.replace("/" + id + "/", "/999/"), null).statusCode());
        int held = submit("//NOTYET JOB TYPRUN=HOLD\n//STEP1 EXEC PGM=IEFBR14\n");
        assertEquals(400, http("PUT", route.replace("/" + id + "/", "/" + held + "/"), null).statusCode());
    }

    @Test
    void purgesNeverTakeARunningJob() throws Exception {
        // BUSY sleeps for the whole test, so purges can be tried against a running job.
        int running = submit("//BUSY JOB CLASS=B\n//S EXEC PGM=SLEEPER\n");
        int first = submit("//PURGEME JOB\n//S EXEC PGM=IEFBR14\n");
        int second = submit("//PURGEME JOB\n//S EXEC PGM=IEFBR14\n");
        int single = submit("//SINGLE JOB\n//S EXEC PGM=IEFBR14\n");
        await(running, "RUNNING");
        await(second, null);
        await(single, null);
        // Purging by id removes the job and its spool; purging the same id again still gets 201,
        // with a message that nothing was found.
        assertEquals(List.of(201, "Jobs purged"), reply(http("POST", "/api/job/" + single + "/purge", null)));
        assertFalse(Files.exists(home.resolve("spool/" + single)));
        assertEquals(List.of(201, "No jobs found with this name"), reply(http("POST", "/api/job/" + single + "/purge", null)));
        // A running job is refused with 400, by id and by name.
        assertEquals(400, http("POST", "/api/job/" + running + "/purge", null).statusCode());
        assertEquals(400, http("DELETE", "/api/job/BUSY/purgeall", null).statusCode());
        // Purge by name ignores case and removes both PURGEME jobs.
        assertEquals(List.of(201, "Jobs with name purgeme have been purged"), reply(http("DELETE", "/api/job/purgeme/purgeall", null)));
        assertTrue(details(first).path("id").isNull() && details(second).path("id").isNull());
        // purgeAllJobs answers 202 and finishes later, so the loop polls numberOfRecords until it
        // reports 1, the running job.
        assertEquals(202, http("DELETE", "/api/job/purgeAllJobs", null).statusCode());
        for (int i = 0; i < 100 && !http("GET", "/api/job/numberOfRecords", null).body().contains(":1}"); i++) {
            Thread.sleep(100);
        }
        // Only BUSY, still running, is left after purging everything.
        assertEquals(List.of("BUSY"), JSON.readTree(http("GET", "/api/job", null).body()).findValuesAsText("name"));
        // Cancels BUSY so its sleep does not keep running after the test.
        http("POST", "/api/job/" + running + "/cancel", null);
    }
}
