package com.welbenex.persistence.dto;

/**
 * A node of the EBP plex and its status (ACTIVE or INACTIVE).
 */
public class EBPNodeDTO {
    public final String nodeId;
    public final String status;

    public EBPNodeDTO(String nodeId, String status) {
        this.nodeId = nodeId;
        this.status = status;
    }
}
