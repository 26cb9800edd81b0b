package com.welbenex.api.dto;

import java.util.List;

/**
 * The edited content of a JCL file to submit, with the values of its parameters (&&(NAME)).
 */
public class SubmitJobFileDTO extends JobExecute {

    public void setParamNames(List<String> paramNames) {
        this.paramNames = paramNames;
    }
}
