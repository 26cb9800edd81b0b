/*
 * Tests the submit routes and the rules used to parse and run decks. These cover parameter
 * substitution, in-stream data, GDG generations, normal and abnormal dispositions, the job's
 * highest return code and abends on a missing program. They also cover DD concatenation and PDS
 * members. Most tests submit a deck, wait for its end and check the job's details, the files under
 * home/datasets and spool files. The last test calls JobCard.parse directly. The program RC4 only
 * exits with 4, to give a step a non-zero RC.
 */
package com.welbenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.welbenex.jcl.DDCard;
import com.welbenex.jcl.Disp;
import com.welbenex.jcl.JobCard;
import com.welbenex.jcl.StepCard;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 1-5: the submit routes, and the parser's and runner's rules.
 */
class SubmitAndRunTest extends EBPTestServer {

    @BeforeAll
    static void startServer() throws Exception {
        start();
        program("RC4", "exit 4");
    }

    @Test
    void submitRunsStepsIntoAGenerationAndSysout() throws Exception {
        String deck = "//COPY JOB (ACCT),'ME',CLASS=A\n//STEP1 EXEC PGM=IEFBR14\n//STEP2 EXEC PGM=IEBGENER\n//SYSUT1 DD *\nhello &WHO\n/*\n"
                + "//SYSUT2 DD DSN=RUN.GDG(+1),DISP=(NEW,CATLG,DELETE)\n//STEP3 EXEC PGM=IEBGENER\n//SYSUT1 DD DSN=RUN.GDG(+1),DISP=SHR\n//SYSUT2 DD SYSOUT=*\n";
        // paramNames and paramValues are paired by position, so &WHO in the in-stream data becomes
        // world.
        String reply = http("POST", "/api/job/submit", Map.of("deck", deck, "paramNames", List.of("WHO"), "paramValues", List.of("world"))).body();
        // The reply starts with "Job COPY(", and jobId() reads the job number from it.
        assertTrue(reply.startsWith("Job COPY("), reply);
        JsonNode job = await(jobId(reply), null);
        assertEquals("ENDED", job.path("status").asText());
        assertEquals("0000", job.path("statuscode").asText());
        assertEquals("[0, 0, 0]", job.findValues("rc").toString());
        // STEP2 catalogs the first generation G0001V00, and STEP3's RUN.GDG(+1) in the same job
        // refers to that same new generation.
        assertEquals("hello world\n", Files.readString(home.resolve("datasets/RUN.GDG.G0001V00")));
        assertEquals("hello world\n", spoolFile(job.path("id").asInt(), "STEP3/SYSUT2"));
    }

    @Test
    void submitFileContentTurnsMarkupIntoLines() throws Exception {
        // Each <br/> ends a line, and &&(TEXT) takes the value a&b with its ampersand kept as is.
        String deck = "//MARKUP JOB CLASS=A<br/>//STEP1 EXEC PGM=IEBGENER<br/>//SYSUT1 DD *<br/>&&(TEXT)<br/>//SYSUT2 DD SYSOUT=*<br/>";
        int id = jobId(http("POST", "/api/job/submitFileContent", Map.of("deck", deck, "paramNames", List.of("TEXT"), "paramValues", List.of("a&b"))).body());
        await(id, null);
        assertEquals("a&b\n", spoolFile(id, "STEP1/SYSUT2"));
    }

    @Test
    void submitFileContentUTF8TakesARichTextDeck() throws Exception {
        // Each <p> paragraph becomes one deck line, and the UTF-8 route keeps the non-ASCII text
        // intact.
        String deck = "<p>//RICH JOB CLASS=A</p>\n<p>//STEP1 EXEC PGM=IEBGENER</p>\n<p>//SYSUT1 DD *</p>\n<p>Grüße</p>\n<p>//SYSUT2 DD SYSOUT=*</p>";
        int id = jobId(http("POST", "/api/job/submitFileContent/UTF-8", Map.of("deck", deck)).body());
        await(id, null);
        assertEquals("Grüße\n", spoolFile(id, "STEP1/SYSUT2"));
    }

    @Test
    void deckWithoutJobStatementIsRefused() throws Exception {
        HttpResponse<String> reply = http("POST", "/api/job/submit", Map.of("deck", "//STEP1 EXEC PGM=IEFBR14"));
        // A deck without a JOB statement is refused with 404 and the parser's failure message.
        assertEquals(404, reply.statusCode());
        assertEquals("Issue with the send job Failure: the deck has no JOB statement", reply.body());
    }

    @Test
    void highestRCAndNormalDeleteWithoutStoppingTheJob() throws Exception {
        // STEP1 ends with RC 4 but STEP2 still runs; RUN.TEMP, DISP=(NEW,DELETE), is deleted at
        // STEP1's normal end.
        int id = submit("//RCS JOB CLASS=B\n//STEP1 EXEC PGM=RC4\n//TEMP DD DSN=RUN.TEMP,DISP=(NEW,DELETE)\n//STEP2 EXEC PGM=IEFBR14\n");
        JsonNode job = await(id, null);
        assertEquals("ENDED", job.path("status").asText());
        // The job's status code is the highest step RC, 4, written as 0004.
        assertEquals("0004", job.path("statuscode").asText());
        assertEquals("[4, 0]", job.findValues("rc").toString());
        assertFalse(Files.exists(home.resolve("datasets/RUN.TEMP")));
    }

    @Test
    void missingProgramAbendsS806WithAbnormalDisposition() throws Exception {
        // NOSUCH is not in the program library, so STEP1 abends S806 and STEP2 never runs.
        int id = submit("//ABEND JOB\n//STEP1 EXEC PGM=NOSUCH\n//OUT DD DSN=RUN.KEEP,DISP=(NEW,CATLG,DELETE)\n//STEP2 EXEC PGM=IEFBR14\n");
        JsonNode job = await(id, null);
        assertEquals("ABENDED", job.path("status").asText());
        assertEquals("S806", job.path("statuscode").asText());
        assertEquals(1, job.path("steps").size());
        assertTrue(spoolFile(id, "JOB LOG").contains("HCI202E Step STEP1 abended S806: program NOSUCH not found"));
        // The abnormal disposition DELETE removes RUN.KEEP after the abend.
        assertFalse(Files.exists(home.resolve("datasets/RUN.KEEP")));
    }

    @Test
    void generationsConcatenationAndMembers() throws Exception {
        for (String text : List.of("one", "two")) {
            // Two runs each catalog a new generation, first "one" and then "two".
            await(submit("//GEN JOB\n//S1 EXEC PGM=IEBGENER\n//SYSUT1 DD *\n" + text + "\n//SYSUT2 DD DSN=CAT.GDG(+1)\n"), null);
        }
        // (-1) is the older generation and (0) the newest, and the unnamed DD line appends the
        // second to SYSUT1, so the member gets "one" then "two".
        int id = submit("//CAT JOB\n//S1 EXEC PGM=IEBGENER\n//SYSUT1 DD DSN=CAT.GDG(-1),DISP=SHR\n//  DD DSN=CAT.GDG(0),DISP=SHR\n"
                + "//SYSUT2 DD DSN=CAT.PDS(MEMBER),DISP=(NEW,CATLG)\n");
        await(id, null);
        assertEquals("one\ntwo\n", Files.readString(home.resolve("datasets/CAT.PDS/MEMBER")));
        id = submit("//INSTREAM JOB\n//S1 EXEC PGM=IEBGENER\n//SYSUT1 DD *\none\n//  DD *\ntwo\n//SYSUT2 DD SYSOUT=*\n");
        await(id, null);
        assertEquals("one\ntwo\n", spoolFile(id, "S1/SYSUT2"));
    }

    @Test
    void parserReadsContinuationQuotesCommentsAndDisp() {
        JobCard job = JobCard.parse(List.of("//PARSE JOB 'A,B',CLASS=C,", "//  PRTY=7,TYPRUN=HOLD  comment", "//* a comment", "//S1 EXEC PGM=P,PARM='X,Y Z'",
                "//IN DD DSN=A.B(+1),DISP=(,KEEP),UNIT=TAPE", "//   DD DSN=A.C", "//OUT DD DSN=LIB(MEM),DISP=SHR"));
        assertEquals(List.of("PARSE", "C", 7, true), List.of(job.jobName, job.jobClass, job.jobPriority, job.jobHold));
        StepCard step = job.jobSteps.get(0);
        assertEquals("X,Y Z", step.parm);
        DDCard in = step.stepDDs.get(0);
        // DISP=(,KEEP) leaves the status empty, which is read as NEW, and the abnormal disposition
        // is not given.
        assertEquals(List.of("A.B", "+1", Disp.NEW, Disp.KEEP), List.of(in.ddDSN, in.ddGDGorPDS, in.ddDispStatus, in.ddDispNormal));
        assertNull(in.ddDispAbnormal);
        // (+1) marks a generation, and UNIT=TAPE gives a tape DCB.
        assertTrue(in.hasGDG() && in.ddDCB.isTapeDCB());
        // The unnamed DD is linked to the DD it continues.
        assertEquals(in, step.stepDDs.get(1).concatenatedPrior);
        DDCard out = step.stepDDs.get(2);
        // A member name lands in the same field as a generation, but hasGDG is false for it.
        assertEquals(List.of("MEM", Disp.SHR), List.of(out.ddGDGorPDS, out.ddDispStatus));
        assertFalse(out.hasGDG());
    }
}
