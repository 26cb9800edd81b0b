package com.welbenex.api.dto;

/**
 * The filter of a job list: each field that is set must match the job's (text contained, ignoring
 * case; numbers equal); then the order (sortBy a field, sortDirection asc or desc) and the page
 * (start row, size rows).
 */
public class JobListFilter extends JobInList {
    public Integer start;
    public Integer size;
    public String sortBy;
    public String sortDirection;

    public JobListFilter(Integer id, String name, String propertyClass, String initiator, String status, String statuscode, String statusmessage,
            String user, String added, String started, String finished, String duration, String queue, String disposition, Integer priority,
            Integer numberOfJobs, String nodeID, Integer start, Integer size, String sortBy, String sortDirection) {
        this.id = id;
        this.name = name;
        this.propertyClass = propertyClass;
        this.initiator = initiator;
        this.status = status;
        this.statuscode = statuscode;
        this.statusmessage = statusmessage;
        this.user = user;
        this.added = added;
        this.started = started;
        this.finished = finished;
        this.duration = duration;
        this.queue = queue;
        this.disposition = disposition;
        this.priority = priority;
        this.numberOfJobs = numberOfJobs;
        this.nodeID = nodeID;
        this.start = start;
        this.size = size;
        this.sortBy = sortBy;
        this.sortDirection = sortDirection;
    }
}
