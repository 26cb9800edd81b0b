/*
 * Keeps one shared JDBC connection behind a static instance that open() replaces and close()
 * clears, so callers reach it through getInstance() and must cope with null when no database is
 * configured or open failed. Every public operation goes through update or query into execute,
 * which serializes access on the instance, retries once on a lost connection and turns any failure
 * into IllegalStateException. run binds arguments by position, binding enum values as their names,
 * and either executes a statement or maps each result row through a Row lambda. Jobs are kept as
 * Java-serialized JobInput and JobOutput blobs keyed by job id.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.EBPPlexActionDTO;
import com.welbenex.api.dto.JobDDHistoryDTO;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.persistence.dto.EBPNodeDTO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.util.ArrayList;
import java.util.List;

/**
 * The EBP database, H2 through JDBC: the CA-11 DD history, the plex's nodes and actions, the
 * object store, the step assigns and the job id sequence. Its schema (schema.sql) is created on
 * first use.
 */
public class JobPersistenceDB {
    /**
     * Null until open() succeeds, and null again after close() or a failed open; getInstance hands
     * it out as is.
     */
    private static JobPersistenceDB instance;
    private final String url;
    private Connection connection;

    /**
     * Maps the current row of a result set to one element; it may throw anything, since execute
     * wraps every exception.
     */
    private interface Row<T> {
        T read(ResultSet resultSet) throws Exception;
    }

    /**
     * Connects at construction, so a bad URL or bad credentials surface as SQLException inside
     * open().
     */
    private JobPersistenceDB(String url) throws SQLException {
        this.url = url;
        connection = connect();
    }

    /**
     * Reads the credentials on each call, so the reconnect in execute uses the settings as they
     * are at that moment; the user defaults to sa.
     */
    private Connection connect() throws SQLException {
        return DriverManager.getConnection(url, EBPConfig.get("db.user", "sa"), EBPConfig.get("db.password", ""));
    }

    /** @return the database, or null when the db.url setting is empty */
    public static JobPersistenceDB getInstance() {
        return instance;
    }

    /**
     * Opens the database of the db.url, db.user and db.password settings and creates its schema.
     */
    public static synchronized void open() throws IOException {
        // Closes any earlier instance first, so a second open switches to the current settings
        // instead of keeping the old connection.
        close();
        String url = EBPConfig.get("db.url", "jdbc:h2:./ebpdb/ebp;AUTO_SERVER=TRUE");
        // An empty db.url turns persistence off: instance stays null after the close above.
        if (url.isEmpty()) {
            return;
        }
        // The schema text is split on every semicolon and each non-blank piece runs in order, so a
        // statement may not hold a semicolon inside a literal; it runs on every open, so its
        // statements have to succeed against a schema that already exists.
        try (InputStream schema = JobPersistenceDB.class.getResourceAsStream("/schema.sql")) {
            instance = new JobPersistenceDB(url);
            for (String sql : new String(schema.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.isBlank()) {
                    instance.update(sql);
                }
            }
        } catch (SQLException | IllegalStateException e) {
            // The IllegalStateException comes from update via execute; in either case the
            // half-opened instance is dropped so getInstance returns null, and the cause is
            // rethrown as IOException naming the URL.
            close();
            throw new IOException("Issue with the database " + url + " " + e.getMessage(), e);
        }
    }

    /**
     * Does nothing to the connection when no instance exists, and clears the instance even when
     * closing the connection fails.
     */
    public static synchronized void close() {
        try {
            if (instance != null) {
                instance.connection.close();
            }
        } catch (SQLException e) {
            // closing anyway
        }
        instance = null;
    }

    private void update(String sql, Object... args) {
        execute(sql, null, args);
    }

    /**
     * A query always passes a row mapper, which is what makes run read a result set instead of
     * just executing.
     */
    private <T> List<T> query(String sql, Row<T> row, Object... args) {
        return execute(sql, row, args);
    }

    /**
     * Runs a statement, a query when row is given. A connection whose database H2 closed, as it
     * does when the JVM shuts down before EBP has stopped, is opened anew.
     */
    private synchronized <T> List<T> execute(String sql, Row<T> row, Object... args) {
        try {
            try {
                return run(sql, row, args);
            } catch (SQLNonTransientConnectionException e) {
                // Only a connection-level failure gets one retry on a fresh connection; if the
                // retry fails too, its error reaches the outer catch. Because execute is
                // synchronized on the instance, no other call uses the old connection while it is
                // replaced.
                connection = connect();
                return run(sql, row, args);
            }
        } catch (Exception e) {
            // Callers only ever see the unchecked IllegalStateException, whether the cause is SQL,
            // the row mapper or deserialization.
            throw new IllegalStateException("Issue with the database " + e.getMessage(), e);
        }
    }

    private <T> List<T> run(String sql, Row<T> row, Object... args) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters are 1-based; enums are bound as their name, which is what the
                // valueOf calls in the readers expect back. Example: args (7, an enum constant)
                // bind as parameter 1 = 7 and parameter 2 = that constant's name.
                statement.setObject(i + 1, args[i] instanceof Enum ? ((Enum<?>) args[i]).name() : args[i]);
            }
            List<T> rows = new ArrayList<>();
            // Without a mapper the result is an empty list, which update discards.
            if (row == null) {
                statement.execute();
                return rows;
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    rows.add(row.read(resultSet));
                }
            }
            return rows;
        }
    }

    public void storeJobDDHistoryEntries(List<JobDDHistoryDTO> entries) {
        for (JobDDHistoryDTO dto : entries) {
            // A positional insert: the eight values must follow the column order of
            // JOB_DD_HISTORY. Each entry is its own statement through execute, so when one fails
            // the entries before it have already been written.
            update("INSERT INTO JOB_DD_HISTORY VALUES (?, ?, ?, ?, ?, ?, ?, ?)", dto.jobId, dto.stepName, dto.ddName, dto.ddDSN, dto.filePath,
                    dto.catalogType, dto.disposition, dto.fileType);
        }
    }

    public List<JobDDHistoryDTO> getJobDDHistoryEntriesByJobId(Integer jobId) {
        // Columns are read by position in the order they were inserted; a stored name that the
        // DTO's enum does not know makes valueOf throw, which surfaces as IllegalStateException.
        return query("SELECT * FROM JOB_DD_HISTORY WHERE JOB_ID = ?", row -> new JobDDHistoryDTO(row.getInt(1), row.getString(2), row.getString(3),
                row.getString(4), row.getString(5), JobDDHistoryDTO.CatalogType.valueOf(row.getString(6)),
                JobDDHistoryDTO.Disposition.valueOf(row.getString(7)), JobDDHistoryDTO.FileType.valueOf(row.getString(8))), jobId);
    }

    public void setNodeStatus(String nodeId, String status) {
        // MERGE with KEY inserts the node or overwrites the status of the row with that NODE_ID,
        // so repeated calls leave one row per node.
        update("MERGE INTO EBP_NODE KEY (NODE_ID) VALUES (?, ?)", nodeId, status);
    }

    /** @return the node, or null when it never started */
    public EBPNodeDTO getNodeByNodeId(String nodeId) {
        return query("SELECT * FROM EBP_NODE WHERE NODE_ID = ?", row -> new EBPNodeDTO(row.getString(1), row.getString(2)), nodeId).stream()
                .findFirst().orElse(null);
    }

    public void insertEbpPlexAction(EBPPlexActionDTO action) {
        update("INSERT INTO EBP_PLEX_ACTION VALUES (?, ?, ?)", action.jobId, action.action, action.requestingNode);
    }

    public List<EBPPlexActionDTO> getEbpPlexActions() {
        // Returns every queued action; the job id column is read as a long.
        return query("SELECT * FROM EBP_PLEX_ACTION", row -> new EBPPlexActionDTO(row.getLong(1),
                EBPPlexActionDTO.Action.valueOf(row.getString(2)), row.getString(3)));
    }

    public void deleteEbpPlexAction(EBPPlexActionDTO action) {
        // Matches job id and action together, so other actions queued for the same job stay.
        update("DELETE FROM EBP_PLEX_ACTION WHERE JOB_ID = ? AND ACTION = ?", action.jobId, action.action);
    }

    public int nextJobId() {
        // Each call advances the sequence, so no two calls get the same id, even from nodes
        // sharing the database; an id that a caller then drops leaves a gap.
        return query("SELECT NEXT VALUE FOR JOB_ID_SEQ", row -> row.getInt(1)).get(0);
    }

    /** Writes a job, serialized, to the object store */
    public void storeJob(JobInput jobInput, JobOutput jobOutput) {
        // One row per job id: storing again overwrites the earlier blobs, and a null jobOutput
        // writes a null JOB_OUTPUT, which getStoredJob then treats as absent.
        update("MERGE INTO OBJECT_STORE KEY (JOB_ID) VALUES (?, ?, ?, ?)", jobInput.jobId, jobInput.nodeID, serialize(jobInput),
                jobOutput == null ? null : serialize(jobOutput));
    }

    /**
     * @param column JOB_INPUT or JOB_OUTPUT
     * @return the job's JobInput or JobOutput from the object store, or null
     */
    @SuppressWarnings("unchecked")
    public <T> T getStoredJob(int jobId, String column) {
        // The column name goes into the SQL text because a parameter cannot name a column; the IS
        // NOT NULL filter makes an absent output return null instead of deserializing null bytes.
        // The blob is read back with Java serialization, so the stored classes must still match
        // their serialVersionUID.
        return (T) query("SELECT " + column + " FROM OBJECT_STORE WHERE JOB_ID = ? AND " + column + " IS NOT NULL",
                row -> new ObjectInputStream(new ByteArrayInputStream(row.getBytes(1))).readObject(), jobId).stream().findFirst().orElse(null);
    }

    public void deleteStoredJob(int jobId) {
        // Removes both blobs of the job in one row.
        update("DELETE FROM OBJECT_STORE WHERE JOB_ID = ?", jobId);
    }

    /** Records that a running step holds a dataset */
    public void insertStepAssign(int jobId, String stepName, String dsn) {
        // Each assign also records the id of the node this process runs as.
        update("INSERT INTO STEP_ASSIGN VALUES (?, ?, ?, ?)", jobId, stepName, dsn, EBPConfig.getNodeID());
    }

    /** @return the ids of the jobs holding datasets */
    public List<Integer> getStepAssignJobIds() {
        // DISTINCT, because a job has one row for each step and dataset it holds.
        return query("SELECT DISTINCT JOB_ID FROM STEP_ASSIGN", row -> row.getInt(1));
    }

    public void deleteStepAssigns(int jobId) {
        // Drops the assigns of every step of the job.
        update("DELETE FROM STEP_ASSIGN WHERE JOB_ID = ?", jobId);
    }

    private static byte[] serialize(Object job) {
        // The ObjectOutputStream is closed by the try before the bytes are taken, which flushes
        // its buffered data into the array.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(job);
        } catch (IOException e) {
            // A serialization failure, such as a field whose class is not Serializable, becomes
            // the same unchecked type the rest of this class throws.
            throw new IllegalStateException("Issue with storing job " + e.getMessage(), e);
        }
        return bytes.toByteArray();
    }
}
