/*
 * Tests the purge servlet's owner and RAC permission checks and the console API's user check. The
 * server starts with a RAC rules file, consoleapisecurity=true and objectstore=db. Jobs are
 * submitted with Basic credentials, and the user in them becomes the job's owner. The purge helper
 * sends the request as a given user and reads one tag of the XML reply with XMLDoc, so each
 * assertion pairs the status code with a message, code or value.
 */
package com.welbenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ebp.XMLDoc;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 27-28: the PURGE servlet with its owner and RAC checks, and the console API's security,
 * with a RAC rules file, consoleapisecurity=true and objectstore=db.
 */
class PurgeServletTest extends EBPTestServer {

    @BeforeAll
    static void startServer() throws Exception {
        Path rules = Files.createTempFile("rac", ".properties");
        // ALICE and BOB share group USERS and ROOT is in ADMIN; class A purges are permitted to
        // USERS, while class B purges name only the user ROOT.
        Files.write(rules, List.of("group.ALICE=USERS", "group.BOB=USERS", "group.ROOT=ADMIN", "permit.A.purge=USERS", "permit.B.purge=ROOT"));
        start("rac=" + rules, "consoleapisecurity=true", "objectstore=db");
        program("SLEEPER", "exec sleep 30");
    }

    private static String[] user(String credentials) {
        // Returns a header name and value pair; the value is "Basic " plus the Base64 of
        // "user:password".
        return new String[] { "Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()) };
    }

    private static int ended(String deck, String user) throws Exception {
        // Callers pass only the JOB statement; one IEFBR14 step is appended.
        int id = submit(deck + "\n//S EXEC PGM=IEFBR14\n", user(user + ":pw"));
        await(id, null);
        return id;
    }

    /** @return the reply's status and the value of the tag in its XML document, read with XMLDoc */
    private static List<Object> purge(String job, String user, String tag) throws Exception {
        // A null user sends no Authorization header, which is the missing-header case.
        HttpResponse<String> reply = http("GET", "/purge?job=" + job, null, user == null ? new String[0] : user(user + ":pw"));
        XMLDoc document = new XMLDoc(reply.body());
        // The first tag opens the root element; the loop then skips each tag with its content
        // until it reaches the wanted tag, and nextString reads that tag's value.
        document.nextTag();
        XMLDoc values = document.nextXMLDoc();
        while (values.hasTags() && !tag.equals(values.nextTag())) {
            values.nextXMLDoc();
        }
        return List.of(reply.statusCode(), values.nextString());
    }

    @Test
    void purgeByIdAndByUniqueName() throws Exception {
        int byId = ended("//ONE JOB CLASS=A", "ALICE");
        int byName = ended("//UNIQUE JOB CLASS=A", "ALICE");
        // With objectstore=db, the ended job's output is stored in OBJECT_STORE.
        assertEquals(1, sql("SELECT COUNT(*) FROM OBJECT_STORE WHERE JOB_ID = ? AND JOB_OUTPUT IS NOT NULL", byId));
        assertEquals(List.of(200, String.valueOf(byId)), purge(String.valueOf(byId), "ALICE", "job"));
        // The lower-case "unique" finds the job UNIQUE by name, and SYSGID carries ALICE's group
        // USERS from the rules file.
        assertEquals(List.of(200, "USERS"), purge("unique", "ALICE", "SYSGID"));
        assertTrue(details(byId).path("id").isNull() && details(byName).path("id").isNull());
        assertEquals(0, sql("SELECT COUNT(*) FROM OBJECT_STORE WHERE JOB_ID = ?", byId));
    }

    @Test
    void purgeFaultsAnswerTheirMessages() throws Exception {
        ended("//TWIN JOB CLASS=A", "ALICE");
        ended("//TWIN JOB CLASS=A", "ALICE");
        int running = submit("//RUNNER JOB CLASS=B\n//S EXEC PGM=SLEEPER\n", user("ALICE:pw"));
        await(running, "RUNNING");
        assertEquals(List.of(400, "Required parameter job is missing"), purge("", "ALICE", "message"));
        // "a-b" is neither an id nor an accepted job name and answers the code PURGE.
        assertEquals(List.of(400, "PURGE"), purge("a-b", "ALICE", "code"));
        assertEquals(List.of(400, "Job 999 not found"), purge("999", "ALICE", "message"));
        // 99999999999 is larger than any int, and the reply reports it as an invalid value.
        assertEquals(List.of(400, "Parameter job has the invalid value 99999999999"), purge("99999999999", "ALICE", "message"));
        assertEquals(List.of(400, "No job named NOBODY found"), purge("NOBODY", "ALICE", "message"));
        // The two TWIN jobs ended above make that name ambiguous.
        assertEquals(List.of(400, "More than one job named TWIN"), purge("TWIN", "ALICE", "message"));
        assertEquals(List.of(400, "Job " + running + " is running and can not be purged"), purge(String.valueOf(running), "ALICE", "message"));
        assertEquals(List.of(400, "Authorization header missing - authentication required. Please log in again."), purge("1", null, "message"));
        // Cancels the sleeper so it does not go on running after the test.
        http("POST", "/api/job/" + running + "/cancel", null, user("ALICE:pw"));
    }

    @Test
    void purgePermissions() throws Exception {
        int alices = ended("//ALICES JOB CLASS=A", "ALICE");
        int classB = ended("//CLASSB JOB CLASS=B", "ALICE");
        // Sharing group USERS with ALICE does not let BOB purge her job.
        assertEquals(List.of(400, "User BOB may not purge a job of user ALICE"), purge(String.valueOf(alices), "BOB", "message"));
        // ALICE owns the job, but class B purges are permitted only to ROOT.
        assertEquals(List.of(400, "User ALICE is not permitted to purge JOB CLASS B"), purge(String.valueOf(classB), "ALICE", "message"));
        assertEquals(200, purge(String.valueOf(alices), "ROOT", "job").get(0));
    }

    @Test
    void apiCallsNeedABasicUser() throws Exception {
        Map<String, String> deck = Map.of("deck", "//SECURE JOB");
        // Both failures answer 404, with the credential message appended to the submit error.
        assertEquals(List.of(404, "Issue with the send job Authorization header missing - authentication required. Please log in again."),
                reply(http("POST", "/api/job/submit", deck)));
        assertEquals(List.of(404, "Issue with the send job Invalid authorization - username is empty. Please log in again."),
                reply(http("POST", "/api/job/submit", deck, user(":pw"))));
        // The job's user is the name taken from the Basic credentials.
        assertEquals("ALICE", details(ended("//SECURE JOB", "ALICE")).path("user").asText());
    }
}
