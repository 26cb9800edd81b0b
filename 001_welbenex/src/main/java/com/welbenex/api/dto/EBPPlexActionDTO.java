package com.welbenex.api.dto;

/**
 * An action that one node of the plex asks the node holding the job to carry out.
 */
public class EBPPlexActionDTO {
    public enum Action { PURGE }

    public final Long jobId;
    public final Action action;
    public final String requestingNode;

    public EBPPlexActionDTO(Long jobId, Action action, String requestingNode) {
        this.jobId = jobId;
        this.action = action;
        this.requestingNode = requestingNode;
    }
}
