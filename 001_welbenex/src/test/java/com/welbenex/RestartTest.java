/*
 * Tests restarting an ended job at a step, and with jobcontrol=true the CA-11 rollback of the
 * outputs the earlier run produced. The setup writes two identical two-step decks, CA11 and RULES,
 * into a JCL library. STEP1 of each writes a new GDG generation and STEP2 copies that generation
 * to a flat file. RULES2 exists from the start, while CA112 is only defined after CA11's first
 * run, so that run abends at STEP2. Restart posts the old job id and an optional step name, and
 * the new job's details are read from its id.
 */
package com.welbenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.welbenex.jcl.JobControlSystemCA11;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 20: restarting a job at a step, with and without the CA-11 rollback.
 */
class RestartTest extends EBPTestServer {

    @BeforeAll
    static void startServer() throws Exception {
        // {home} in the setting stands for the server's home, so submit/CA11 reads lib/CA11.jcl.
        start("jcllib.LIB={home}/lib");
        Files.createDirectories(home.resolve("lib"));
        for (String name : List.of("CA11", "RULES")) {
            Files.writeString(home.resolve("lib/" + name + ".jcl"), "//" + name + " JOB CLASS=A\n//STEP1 EXEC PGM=IEBGENER\n//SYSUT1 DD *\ngen1\n/*\n"
                    + "//SYSUT2 DD DSN=" + name + ".GDG(+1),DISP=(NEW,CATLG,DELETE)\n//STEP2 EXEC PGM=" + name + "2\n"
                    + "//SYSUT1 DD DSN=" + name + ".GDG(+1),DISP=SHR\n//SYSUT2 DD DSN=" + name + ".FLAT,DISP=(NEW,CATLG,CATLG)\n");
        }
        program("RULES2", "cat \"$DD_SYSUT1\" > \"$DD_SYSUT2\"");
    }

    private static JsonNode restart(String query, Object jobId, String stepName) throws Exception {
        // The step name is left out of the request body when it is null, which is the "no step
        // specified" case.
        return details(jobId(http("POST", "/api/job/restart" + query, stepName == null ? Map.of("jobId", jobId) : Map.of("jobId", jobId, "stepName", stepName)).body()));
    }

    @Test
    void ca11RestartRollsBackTheGenerationAndTheFlatFile() throws Exception {
        int failed = jobId(http("POST", "/api/job/submit/CA11?jobcontrol=true", null).body());
        // CA112 is not defined yet, so STEP2 abends S806 after STEP1 has created a generation.
        assertEquals("S806", await(failed, null).path("statuscode").asText());
        program("CA112", "cat \"$DD_SYSUT1\" > \"$DD_SYSUT2\"");
        int id = restart("?jobcontrol=true", failed, "STEP2").path("id").asInt();
        JsonNode job = await(id, null);
        // The new job runs only STEP2, and it now ends with RC 0.
        assertEquals(List.of("ENDED", "STEP2", 0), List.of(job.path("status").asText(), job.path("steps").path(0).path("name").asText(), job.path("steps").path(0).path("rc").asInt()));
        assertEquals(1, job.path("steps").size());
        // The rollback rewrites STEP2's GDG(+1) to (0), so it reads the generation STEP1 made in
        // the failed run: the flat file holds gen1 and no second generation G0002V00 is created.
        assertEquals("gen1\n", Files.readString(home.resolve("datasets/CA11.FLAT")));
        assertFalse(Files.exists(home.resolve("datasets/CA11.GDG.G0002V00")));
        String log = spoolFile(id, "JOB LOG");
        for (String line : List.of("Previous job had executed these steps:", "Step with name:STEP1 was executed with RC 0",
                "Replacing the CA11.GDG generation number GDG (+1) in step STEP2 with new one (0)", "CA-11 - Deleted file CA11.FLAT")) {
            assertTrue(log.contains(line), line);
        }
    }

    @Test
    void restartRulesAndErrors() throws Exception {
        int id = jobId(http("POST", "/api/job/submit/RULES?jobcontrol=true", null).body());
        await(id, null);
        // Without jobcontrol the restart skips STEP1 but writes no CA-11 lines.
        JsonNode plain = await(restart("", id, "STEP2").path("id").asInt(), null);
        assertEquals(List.of("STEP2"), plain.path("steps").findValuesAsText("name"));
        assertFalse(spoolFile(plain.path("id").asInt(), "JOB LOG").contains("CA-11"));
        int first = restart("?jobcontrol=true", id, "STEP1").path("id").asInt();
        await(first, null);
        // Restarting at the first step leaves nothing to roll back.
        assertTrue(spoolFile(first, "JOB LOG").contains("Restart step STEP1 is the first one. Not applying CA-11 rollbacks"));
        int unnamed = restart("?jobcontrol=true", id, null).path("id").asInt();
        await(unnamed, null);
        assertTrue(spoolFile(unnamed, "JOB LOG").contains("Restart step no specified. Not applying CA-11 rollbacks"));
        assertEquals("Issue with restarting job Failure: job 999 not found", http("POST", "/api/job/restart", Map.of("jobId", 999)).body());
        assertEquals("Issue with restarting job Failure: step STEP9 not found in job " + id,
                http("POST", "/api/job/restart", Map.of("jobId", id, "stepName", "STEP9")).body());
        // A request without jobId is refused with 400.
        assertEquals(400, http("POST", "/api/job/restart", Map.of("stepName", "STEP1")).statusCode());
    }

    @Test
    void gdgGenerationsAreCountedBackBySkippedNewOnes() {
        // Subtraction keeps the sign form: +1-1 is 0, 0-1 is -1, +3-1 is +2, -1-2 is -3; positive
        // results keep their plus sign and zero has none.
        assertEquals(List.of("0", "-1", "+2", "-3"), List.of(JobControlSystemCA11.subtractFromGDGVersion("+1", 1),
                JobControlSystemCA11.subtractFromGDGVersion("0", 1), JobControlSystemCA11.subtractFromGDGVersion("+3", 1),
                JobControlSystemCA11.subtractFromGDGVersion("-1", 2)));
    }
}
