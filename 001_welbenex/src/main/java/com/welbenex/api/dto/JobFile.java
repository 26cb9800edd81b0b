package com.welbenex.api.dto;

/**
 * A member found in a JCL library.
 */
public class JobFile {
    private final String name;
    private final String absolutePath;
    private final String jclLib;

    public JobFile(String name, String absolutePath, String jclLib) {
        this.name = name;
        this.absolutePath = absolutePath;
        this.jclLib = jclLib;
    }

    public String getName() {
        return name;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    /** @return the setting (jcllib.NAME) of the library holding the member */
    public String getJclLib() {
        return jclLib;
    }
}
