package com.welbenex.api.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A job with its steps, their RCs and output files, and the job files (JOB INPUT, JOB LOG).
 */
public class JobDetails extends JobInList {
    public List<Step> steps;
    public List<String> jobFiles;

    /** A step that has run or runs: its RC, or its abend code, and its files */
    public static class Step implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public Integer rc;
        public String abend;
        public List<OutputFile> files = new ArrayList<>();

        public Step(String name) {
            this.name = name;
        }
    }

    /** A step's SYSOUT or in-stream file and where it is routed */
    public static class OutputFile implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public String destination;
        public String queue;

        public OutputFile(String name) {
            this.name = name;
        }
    }
}
