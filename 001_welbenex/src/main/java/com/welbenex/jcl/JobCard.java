/*
 * Turns a list of JCL lines into a JobCard holding its steps and their DD cards in deck order.
 * Each statement line is cut to its operand field, joined with continuation lines, split into a
 * keyword map, and then handled by its operation. The loop carries the current step and the last
 * named DD from line to line, so each DD goes to the EXEC before it and each unnamed DD links to
 * the most recent named one.
 */
package com.welbenex.jcl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed JCL job: its JOB statement (name, CLASS, PRTY, TYPRUN=HOLD) and its steps.
 */
public class JobCard {
    /**
     * Groups are name (empty for an unnamed DD), operation and the rest; "//STEP1 EXEC PGM=X"
     * gives STEP1, EXEC and "PGM=X".
     */
    private static final Pattern STATEMENT = Pattern.compile("//(\\S*)\\s+(\\S+)\\s*(.*)");
    /**
     * "A.B(+1)" gives A.B and +1; without parentheses the second group is null.
     */
    private static final Pattern DATASET = Pattern.compile("([^(]+)(?:\\((.+)\\))?");

    /** null when the deck has no JOB statement */
    public String jobName;
    public String jobClass = "A";
    public int jobPriority;
    public boolean jobHold;
    public List<StepCard> jobSteps = new ArrayList<>();

    /**
     * Parses a deck. Operands ending in a comma continue on the next line; //* lines are comments;
     * the lines after a DD * are its data, up to /* or the next //.
     */
    public static JobCard parse(List<String> lines) {
        JobCard job = new JobCard();
        StepCard step = null;
        DDCard named = null;
        for (int i = 0; i < lines.size(); i++) {
            Matcher statement = STATEMENT.matcher(lines.get(i));
            if (lines.get(i).startsWith("//*") || !statement.matches()) {
                continue;
            }
            String operands = field(statement.group(3));
            while (operands.endsWith(",") && i + 1 < lines.size()) {
                // Drops the leading "//" of the continuation, and field() drops any trailing
                // comment.
                operands += field(lines.get(++i).substring(2).trim());
            }
            Map<String, String> ops = operands(operands);
            switch (statement.group(2)) {
            case "JOB":
                job.jobName = statement.group(1);
                job.jobClass = ops.getOrDefault("CLASS", job.jobClass);
                // A PRTY that is not an integer makes parseInt throw.
                job.jobPriority = Integer.parseInt(ops.getOrDefault("PRTY", "0"));
                job.jobHold = "HOLD".equals(ops.get("TYPRUN"));
                break;
            case "EXEC":
                step = new StepCard();
                step.stepName = statement.group(1);
                step.pgm = ops.get("PGM");
                step.parm = ops.get("PARM");
                job.jobSteps.add(step);
                break;
            case "DD":
                DDCard dd = new DDCard();
                // The name group is empty when blanks follow "//" directly.
                if (statement.group(1).isEmpty()) {
                    dd.concatenatedPrior = named;
                } else {
                    dd.ddName = statement.group(1);
                    named = dd;
                }
                dd.sysout = ops.get("SYSOUT");
                dd.ddDCB.unit = ops.get("UNIT");
                // When both are given, DSN is used and DSNAME ignored.
                String dsn = ops.getOrDefault("DSN", ops.get("DSNAME"));
                if (dsn != null) {
                    Matcher dataset = DATASET.matcher(dsn);
                    dataset.matches();
                    dd.ddDSN = dataset.group(1);
                    dd.ddGDGorPDS = dataset.group(2);
                }
                String disp = ops.get("DISP");
                if (disp != null) {
                    // One outer pair of parentheses is stripped, so "(,CATLG,DELETE)" gives "",
                    // CATLG and DELETE: status NEW, normal CATLG, abnormal DELETE. Any value that
                    // is not a Disp constant makes valueOf throw.
                    List<String> values = split(disp.replaceAll("^\\(|\\)$", ""));
                    dd.ddDispStatus = values.get(0).isEmpty() ? Disp.NEW : Disp.valueOf(values.get(0));
                    dd.ddDispNormal = values.size() > 1 && !values.get(1).isEmpty() ? Disp.valueOf(values.get(1)) : null;
                    dd.ddDispAbnormal = values.size() > 2 && !values.get(2).isEmpty() ? Disp.valueOf(values.get(2)) : null;
                }
                if (ops.containsKey("*")) {
                    dd.inStream = new ArrayList<>();
                    while (i + 1 < lines.size() && !lines.get(i + 1).startsWith("/*") && !lines.get(i + 1).startsWith("//")) {
                        dd.inStream.add(lines.get(++i));
                    }
                }
                // A DD before the first EXEC belongs to no step and is dropped.
                if (step != null) {
                    step.stepDDs.add(dd);
                }
                break;
            // Other operations are ignored.
            default:
            }
        }
        return job;
    }

    /** @return the operands up to the first blank outside quotes */
    private static String field(String text) {
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\'') {
                quoted = !quoted;
            } else if (text.charAt(i) == ' ' && !quoted) {
                // "DSN=A,DISP=SHR  TEXT" gives "DSN=A,DISP=SHR", keeping blanks inside quotes.
                return text.substring(0, i);
            }
        }
        return text;
    }

    /** @return keyword operands by keyword, quotes removed; positional ones as keys with a null value */
    private static Map<String, String> operands(String operands) {
        Map<String, String> ops = new LinkedHashMap<>();
        for (String operand : split(operands)) {
            int eq = operand.indexOf('=');
            // A quoted or parenthesised operand containing '=' stays positional. A repeated
            // keyword keeps its last value.
            if (eq > 0 && operand.charAt(0) != '\'' && operand.charAt(0) != '(') {
                // Keywords are uppercased; only one surrounding pair of quotes is removed from the
                // value.
                ops.put(operand.substring(0, eq).toUpperCase(), operand.substring(eq + 1).replaceAll("^'(.*)'$", "$1"));
            } else {
                ops.put(operand, null);
            }
        }
        return ops;
    }

    /** @return the parts between the commas that are outside quotes and parentheses */
    private static List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (char c : text.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && (c == '(' || c == ')')) {
                // Depth counts only parentheses outside quotes, so commas inside "(NEW,CATLG)" do
                // not split.
                depth += c == '(' ? 1 : -1;
            }
            if (c == ',' && depth == 0 && !quoted) {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        // The last part is always added, so empty text gives one empty part.
        parts.add(part.toString());
        return parts;
    }
}
