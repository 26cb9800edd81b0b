package com.welbenex.ecc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the COBOL runtime: runs a step's program, an executable file of the program library,
 * as an OS process. Each DD is handed on as the environment variable DD_DDNAME, PARM as the
 * variable PARM and the first argument; the program's output is appended to the job's JOB LOG and
 * its exit code is the step's RC.
 */
public class CobolRuntime {

    public static Process start(File program, String parm, Map<String, String> dds, File jobLog) throws IOException {
        List<String> command = new ArrayList<>(List.of(program.getAbsolutePath()));
        ProcessBuilder builder = new ProcessBuilder(command);
        if (parm != null) {
            command.add(parm);
            builder.environment().put("PARM", parm);
        }
        dds.forEach((ddName, path) -> builder.environment().put("DD_" + ddName, path));
        builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(jobLog));
        return builder.start();
    }
}
