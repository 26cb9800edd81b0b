package com.welbenex.api.dto;

/**
 * A job as the job list shows it. Times are yyyy-MM-dd'T'HH:mm:ss, the duration HH:mm:ss.
 */
public class JobInList {
    public Integer id;
    public String name;
    public String propertyClass;
    public String initiator;
    public String status;
    public String statuscode;
    public String statusmessage;
    public String user;
    public String added;
    public String started;
    public String finished;
    public String duration;
    public String queue;
    public String disposition;
    public Integer priority;
    public Integer numberOfJobs;
    public String nodeID;
}
