package com.welbenex.jcl;

import java.util.ArrayList;
import java.util.List;

/**
 * An EXEC statement: the step's name, program, PARM and DDs.
 */
public class StepCard {
    public String stepName;
    public String pgm;
    public String parm;
    /**
     * Starts empty, so a step without DDs allocates nothing.
     */
    public List<DDCard> stepDDs = new ArrayList<>();
}
