package com.welbenex.jcl;

import java.util.List;

/**
 * A DD statement: a dataset (DSN, with a GDG generation or PDS member in ddGDGorPDS), a SYSOUT
 * file or in-stream data. A DD with no name is part of the concatenation of concatenatedPrior.
 */
public class DDCard {
    public String ddName;
    public DDCard concatenatedPrior;
    public String ddDSN;
    public String ddGDGorPDS;
    public Disp ddDispStatus = Disp.NEW;
    public Disp ddDispNormal;
    public Disp ddDispAbnormal;
    public DCB ddDCB = new DCB();
    public String sysout;
    public List<String> inStream;
    /** the file of the DD, set when the step's files are allocated */
    public String path;

    /**
     * @return true when ddGDGorPDS is a relative generation such as +1, 0 or -1
     */
    public boolean hasGDG() {
        return ddGDGorPDS != null && ddGDGorPDS.matches("[+-]?\\d+");
    }

    public String getAbsolutePath() {
        return path;
    }
}
