/*
 * Tests object store migration, actions between plex nodes and step-assign cleanup, with the
 * server running as node NODE1. The tests play a second node, NODE2, by writing its rows straight
 * into EBP_NODE, OBJECT_STORE and EBP_PLEX_ACTION through sql(). A job of the other node is a
 * serialized JobInput in OBJECT_STORE. A request that concerns it either becomes an
 * EBP_PLEX_ACTION row or is carried out locally, depending on whether NODE2 is marked ACTIVE.
 */
package com.welbenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ebp.JobInput;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 25-27: the object store, the plex (another node's jobs and its actions) and the step assigns,
 * with the other node's rows written to the shared database by the test.
 */
class PlexTest extends EBPTestServer {

    @BeforeAll
    static void startServer() throws Exception {
        start();
        program("SLEEPER", "exec sleep 30");
    }

    /** Stores a job of node NODE2 in the object store */
    private static void otherNodesJob(int jobId) throws Exception {
        JobInput jobInput = new JobInput();
        // Only the id and the owning node are set; the row's last column is left NULL.
        jobInput.jobId = jobId;
        jobInput.nodeID = "NODE2";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The JobInput is stored as Java-serialized bytes, the form the object store rows hold.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(jobInput);
        }
        sql("INSERT INTO OBJECT_STORE VALUES (?, 'NODE2', ?, NULL)", jobId, bytes.toByteArray());
    }

    @Test
    void migrateWritesTheJobsToTheObjectStore() throws Exception {
        int id = submit("//STORED JOB\n//S EXEC PGM=IEFBR14\n");
        await(id, null);
        // Without objectstore=db, an ended job has no object store row until the migrate route
        // writes one.
        assertEquals(0, sql("SELECT COUNT(*) FROM OBJECT_STORE WHERE JOB_ID = ?", id));
        assertEquals(List.of(201, "Object store successfully migrated"), reply(http("GET", "/api/job/migrateobjstore", null)));
        assertEquals(1, sql("SELECT COUNT(*) FROM OBJECT_STORE WHERE JOB_ID = ?", id));
    }

    @Test
    void purgeOfAnotherNodesJobIsAPlexActionWhileThatNodeIsActive() throws Exception {
        // The server registers its own node as an ACTIVE row at start.
        assertEquals(1, sql("SELECT COUNT(*) FROM EBP_NODE WHERE NODE_ID = 'NODE1' AND STATUS = 'ACTIVE'"));
        sql("MERGE INTO EBP_NODE KEY (NODE_ID) VALUES ('NODE2', 'ACTIVE')");
        otherNodesJob(9001);
        // While NODE2 is active, purging its job only answers the purge XML and queues a PURGE
        // action for that node, recorded as requested by NODE1.
        assertEquals(List.of(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><purge><SYSUID>EBP</SYSUID><job>9001</job></purge>"),
                reply(http("GET", "/purge?job=9001", null)));
        assertEquals(1, sql("SELECT COUNT(*) FROM EBP_PLEX_ACTION WHERE JOB_ID = 9001 AND ACTION = 'PURGE' AND REQUESTING_NODE = 'NODE1'"));
        // With NODE2 inactive, NODE1 purges the job itself: the row is deleted and no action is
        // queued.
        sql("MERGE INTO EBP_NODE KEY (NODE_ID) VALUES ('NODE2', 'INACTIVE')");
        otherNodesJob(9002);
        http("GET", "/purge?job=9002", null);
        assertEquals(0, sql("SELECT COUNT(*) FROM OBJECT_STORE WHERE JOB_ID = 9002"));
        assertEquals(0, sql("SELECT COUNT(*) FROM EBP_PLEX_ACTION WHERE JOB_ID = 9002"));
    }

    @Test
    void plexActionsForThisNodesJobsAreCarriedOut() throws Exception {
        int id = submit("//ASKED JOB\n//S EXEC PGM=IEFBR14\n");
        await(id, null);
        // This row acts as NODE2 asking NODE1 to purge its own job; the server picks it up on its
        // own time, so the loop polls up to 100 times, 100 ms apart.
        sql("INSERT INTO EBP_PLEX_ACTION VALUES (?, 'PURGE', 'NODE2')", id);
        for (int i = 0; i < 100 && !details(id).path("id").isNull(); i++) {
            Thread.sleep(100);
        }
        assertTrue(details(id).path("id").isNull());
        // The action row is removed once it has been carried out.
        assertEquals(0, sql("SELECT COUNT(*) FROM EBP_PLEX_ACTION WHERE JOB_ID = ?", id));
    }

    @Test
    void cleanStepAssignKeepsOnlyRunningSteps() throws Exception {
        // A leftover assign for job 9999, which is not running, so the cleanup must remove it.
        sql("INSERT INTO STEP_ASSIGN VALUES (9999, 'STEP1', 'LEFT.OVER', 'NODE1')");
        int running = submit("//HOLDER JOB CLASS=B\n//S EXEC PGM=SLEEPER\n//DD1 DD DSN=HELD.DSN,DISP=(NEW,CATLG)\n");
        await(running, "RUNNING");
        // Waiting for the process route to answer 200 makes sure the step's program has started
        // before the cleanup runs.
        while (http("GET", "/api/job/" + running + "/process", null).statusCode() != 200) {
            Thread.sleep(50);
        }
        assertEquals(List.of(201, "Step assigns cleaned successfully"), reply(http("POST", "/api/job/cleanstepassign", null)));
        assertEquals(0, sql("SELECT COUNT(*) FROM STEP_ASSIGN WHERE JOB_ID = 9999"));
        // The running step's assign of HELD.DSN survives the cleanup.
        assertEquals(1, sql("SELECT COUNT(*) FROM STEP_ASSIGN WHERE JOB_ID = ? AND DSN = 'HELD.DSN'", running));
        http("POST", "/api/job/" + running + "/cancel", null);
        await(running, null);
        // After the job is cancelled and ends, its assigns are gone.
        assertEquals(0, sql("SELECT COUNT(*) FROM STEP_ASSIGN WHERE JOB_ID = ?", running));
    }
}
