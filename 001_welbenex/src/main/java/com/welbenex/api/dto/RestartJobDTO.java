package com.welbenex.api.dto;

/**
 * A request to run an ended job again from one of its steps, with or without CA-11 job control.
 */
public class RestartJobDTO {
    public Integer jobId;
    public String stepName;
    public boolean jobcontrol;

    public Integer getJobId() {
        return jobId;
    }

    public void setJobcontrol(boolean jobcontrol) {
        this.jobcontrol = jobcontrol;
    }
}
