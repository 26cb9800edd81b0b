/*
 * Test base that builds a fresh temporary home, writes an ebp.properties pointing the spool,
 * datasets, program library and an H2 database into it, points the ebp.config system property at
 * that file and starts the web app on a free port. Subclasses call start from @BeforeAll, then
 * drive the server with http and the helpers built on it such as submit, await and details, and
 * check results on disk under home or in the database through sql. home, base and server are
 * static, so one server runs per test class at a time.
 */
package com.welbenex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;

/**
 * Runs the web app from its web.xml on embedded Jetty, with its settings, programs and files in a
 * temp folder, and talks to it over HTTP.
 */
public abstract class EBPTestServer {
    /**
     * Shared with subclasses to build request bodies and parse replies.
     */
    protected static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Set by start; settings passed to start refer to it with the {home} placeholder.
     */
    protected static Path home;
    protected static String base;
    private static Server server;

    protected static void start(String... settings) throws Exception {
        // A new temp folder on every start, so each test class begins with an empty spool, dataset
        // folder and database.
        home = Files.createTempDirectory("ebp");
        Files.createDirectories(home.resolve("pgm"));
        for (String utility : List.of("IEFBR14", "IEBGENER")) {
            // Copies the two stub utilities from ../stubs/pgm, a path resolved against the working
            // directory of the test run.
            Files.copy(Paths.get("../stubs/pgm", utility), home.resolve("pgm/" + utility));
        }
        // Defaults that every test relies on: two initiators, INIT1 with class A and INIT2 with
        // class B. AUTO_SERVER=TRUE lets the sql helper open the same database file while the
        // server holds it.
        List<String> lines = new ArrayList<>(List.of("spool=" + home.resolve("spool"), "datasets=" + home.resolve("datasets"),
                "pgmlib=" + home.resolve("pgm"), "db.url=jdbc:h2:" + home.resolve("db/ebp") + ";AUTO_SERVER=TRUE", "initiator.INIT1=A", "initiator.INIT2=B"));
        for (String setting : settings) {
            // Extra settings come after the defaults; for example jcllib.A={home}/lib1 becomes the
            // temp folder's lib1 path.
            lines.add(setting.replace("{home}", home.toString()));
        }
        Files.write(home.resolve("ebp.properties"), lines);
        // Set before the server starts so the web app finds this file when it starts up.
        System.setProperty("ebp.config", home.resolve("ebp.properties").toString());
        // Port 0 lets the OS pick a free port; the real port is read back after start into base.
        server = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // Parent-first loading makes the web app use the classes on the test classpath.
        webapp.setParentLoaderPriority(true);
        // A failure while the web app starts then makes server.start() throw, failing the test
        // class at once.
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /** Writes an executable program (a shell script) to the program library */
    protected static void program(String name, String script) throws Exception {
        Path program = home.resolve("pgm/" + name);
        // The sh shebang and the execute bits are what let the server run the script as a program;
        // setting POSIX permissions needs a POSIX file system.
        Files.writeString(program, "#!/bin/sh\n" + script + "\n");
        Files.setPosixFilePermissions(program, PosixFilePermissions.fromString("rwxr-xr-x"));
    }

    protected static HttpResponse<String> http(String method, String path, Object body, String... headers) throws Exception {
        // A null body sends no body; any other object is sent as its JSON, for example
        // Map.of("deck", d) becomes an object with one deck field.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
        if (headers.length > 0) {
            // Extra headers are given as name, value pairs, as HttpRequest.Builder.headers
            // expects.
            request.headers(headers);
        }
        // Content-Type is always JSON, even for requests without a body.
        return CLIENT.send(request.header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
    }

    /** @return the reply's status and text */
    protected static List<Object> reply(HttpResponse<String> response) {
        // Status and body in one list, so a test compares both with a single assertEquals.
        return List.of(response.statusCode(), response.body());
    }

    /** Submits a deck through POST /api/job/submit and returns the job id */
    protected static int submit(String deck, String... headers) throws Exception {
        return jobId(http("POST", "/api/job/submit", Map.of("deck", deck), headers).body());
    }

    protected static int jobId(String reply) {
        // Takes the digits in parentheses before "submitted" in the reply; a reply without them
        // fails the test and shows the reply.
        Matcher id = Pattern.compile("\\((\\d+)\\) submitted").matcher(reply);
        if (!id.find()) {
            throw new AssertionError(reply);
        }
        return Integer.parseInt(id.group(1));
    }

    /** Runs SQL on the server's database: the update count, or the first column of a query's first row */
    protected static int sql(String sql, Object... args) throws Exception {
        // Opens its own connection on each call, with the user sa, beside the connection the
        // server keeps.
        try (Connection db = DriverManager.getConnection("jdbc:h2:" + home.resolve("db/ebp") + ";AUTO_SERVER=TRUE", "sa", "");
                PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
            // execute returns false for an update, whose row count is returned; for a query the
            // first column of the first row is returned, and a query without rows throws.
            if (!statement.execute()) {
                return statement.getUpdateCount();
            }
            try (ResultSet count = statement.getResultSet()) {
                count.next();
                return count.getInt(1);
            }
        }
    }

    protected static JsonNode details(int jobId) throws Exception {
        return JSON.readTree(http("GET", "/api/job/" + jobId + "/details", null).body());
    }

    /** Waits until the job has the status (RUNNING) or, for null, has ended */
    protected static JsonNode await(int jobId, String status) throws Exception {
        // Polls up to 200 times, 100 ms apart, about 20 seconds, before failing with the last
        // status seen.
        for (int i = 0; i < 200; i++) {
            JsonNode job = details(jobId);
            String now = job.path("status").asText();
            // A null status accepts any of ENDED, ABENDED and CANCELLED.
            if (status != null ? status.equals(now) : now.matches("ENDED|ABENDED|CANCELLED")) {
                return job;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("job " + jobId + " is still " + details(jobId).path("status"));
    }

    protected static String spoolFile(int jobId, String file) throws Exception {
        // Spool files live under spool/jobId/, for example file S1/SYSUT2 of job 5 is
        // spool/5/S1/SYSUT2.
        return Files.readString(home.resolve("spool/" + jobId + "/" + file));
    }
}
