/*
 * Checks the JCL library endpoints against a server with three libraries, one of which names a
 * folder that is never created, and the charset set to ISO-8859-1. Members are the files in lib1
 * and lib2 ending in .jcl in either case; the .txt file shows that search and lookup by name pass
 * over other files while reading by path still returns it.
 */
package com.welbenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 2 and 21-24: searching and reading the JCL libraries, and submitting a member.
 */
class JCLLibraryTest extends EBPTestServer {
    /**
     * The deck uses the symbol &HLQ, which the submit test sets from a query parameter, so the job
     * creates the dataset TEST.PAY.
     */
    private static final String PAYROLL = "//PAYROLL JOB CLASS=A\n//STEP1 EXEC PGM=IEFBR14\n//OUT DD DSN=&HLQ.PAY,DISP=(NEW,CATLG)\n";

    @BeforeAll
    static void startServer() throws Exception {
        // Library C points at a folder that does not exist, so the endpoints have to pass over it;
        // the charset setting is the one the NAMES member is written and read back in.
        start("jcllib.A={home}/lib1", "jcllib.B={home}/lib2", "jcllib.C={home}/missing", "charset=ISO-8859-1");
        Files.createDirectories(home.resolve("lib1"));
        Files.createDirectories(home.resolve("lib2"));
        Files.writeString(home.resolve("lib1/PAYROLL.jcl"), PAYROLL);
        Files.writeString(home.resolve("lib1/PAYDAY.JCL"), "//PAYDAY JOB\n");
        Files.writeString(home.resolve("lib2/PAYMENT.jcl"), "//PAYMENT JOB\n");
        Files.writeString(home.resolve("lib2/PAYNOTES.txt"), "not JCL");
        // Written in ISO-8859-1, so é is one byte; the expected output 1 2 3 shows that &AB is
        // taken as its own symbol, not &A followed by B, and that the name &C$ is matched as a
        // whole.
        Files.writeString(home.resolve("lib1/NAMES.jcl"), "//NAMES JOB\n//S1 EXEC PGM=IEBGENER\n//SYSUT1 DD *\n&A &AB &C$ café\n//SYSUT2 DD SYSOUT=*\n",
                StandardCharsets.ISO_8859_1);
    }

    @Test
    void searchFilesListsTheMatchingMembersOfAllLibraries() throws Exception {
        // The search ignores case and lists the names without extension, sorted, across both
        // libraries; no match is a 400, and so is an empty search term.
        assertEquals(List.of(200, "PAYDAY,PAYMENT,PAYROLL"), reply(http("GET", "/api/job/searchFiles?search=pay", null)));
        assertEquals(List.of(400, "No files found!"), reply(http("GET", "/api/job/searchFiles?search=zzz", null)));
        assertEquals(400, http("GET", "/api/job/searchFiles?search=", null).statusCode());
    }

    @Test
    void searchFilesWithJCLLibNamesPathAndLibrary() throws Exception {
        // Each hit carries its name, full path and the setting name of its library.
        JsonNode files = JSON.readTree(http("GET", "/api/job/searchFilesWithJCLLib?search=PAYM", null).body());
        assertEquals(List.of("PAYMENT", home.resolve("lib2/PAYMENT.jcl").toString(), "jcllib.B"),
                List.of(files.path(0).path("name").asText(), files.path(0).path("absolutePath").asText(), files.path(0).path("jclLib").asText()));
    }

    @Test
    void downloadFileReadsAMemberOrAPath() throws Exception {
        // A member is found by name regardless of case and returned as its text.
        assertEquals(List.of(200, PAYROLL), reply(http("GET", "/api/job/downloadFile?fileName=payroll", null)));
        // The .txt file is not a member, so looking it up by name finds nothing.
        assertEquals(List.of(400, "No files found!"), reply(http("GET", "/api/job/downloadFile?fileName=PAYNOTES", null)));
        String path = home.resolve("lib2/PAYNOTES.txt").toString();
        assertEquals(List.of(200, "not JCL"), reply(http("POST", "/api/job/downloadFile", Map.of("filePath", path))));
        // A path that does not exist is a 404 naming the path; a blank path is a 400.
        assertEquals(List.of(404, "File not found for given path " + path + "x"), reply(http("POST", "/api/job/downloadFile", Map.of("filePath", path + "x"))));
        assertEquals(400, http("POST", "/api/job/downloadFile", Map.of("filePath", " ")).statusCode());
        // A path that climbs out of a library with .. is answered as not found, although
        // ebp.properties exists there.
        String outside = home.resolve("lib2/../ebp.properties").toString();
        assertEquals(List.of(404, "File not found for given path " + outside), reply(http("POST", "/api/job/downloadFile", Map.of("filePath", outside))));
    }

    @Test
    void submitAMemberWithItsParameters() throws Exception {
        // Query parameters become symbol values: HLQ=TEST turns &HLQ.PAY into TEST.PAY, which then
        // appears under datasets.
        int id = jobId(http("POST", "/api/job/submit/PAYROLL?HLQ=TEST", null).body());
        assertEquals("ENDED", await(id, null).path("status").asText());
        assertTrue(Files.exists(home.resolve("datasets/TEST.PAY")));
        // An unknown member is refused with 400 and no job id.
        assertEquals(List.of(400, "Failure: Filename NOPE not found in JCL library"), reply(http("POST", "/api/job/submit/NOPE", null)));
        // %24 is the URL encoding of $, so the third parameter name is C$.
        id = jobId(http("POST", "/api/job/submit/NAMES?A=1&AB=2&C%24=3", null).body());
        await(id, null);
        // IEBGENER copies SYSUT1 to the SYSOUT file SYSUT2 in the step's spool folder; read back
        // in ISO-8859-1, the é has come through unchanged.
        assertEquals("1 2 3 café\n", Files.readString(home.resolve("spool/" + id + "/S1/SYSUT2"), StandardCharsets.ISO_8859_1));
    }
}
