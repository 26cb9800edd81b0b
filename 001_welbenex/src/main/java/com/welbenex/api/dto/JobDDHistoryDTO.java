/*
 * Immutable record of one DD statement of a job step: the job and step it belongs to, its dataset
 * name and file path, and how it was catalogued, disposed and organised. The constructor sets
 * every field once.
 */
package com.welbenex.api.dto;

/**
 * One DD of a step run under CA-11 job control, as recorded for a later restart.
 */
public class JobDDHistoryDTO {
    public enum CatalogType { NORMAL, TAPE }
    public enum Disposition { NEW, SHR, DELETE }
    public enum FileType { FLAT, GDG }

    public final int jobId;
    public final String stepName;
    public final String ddName;
    public final String ddDSN;
    public final String filePath;
    public final CatalogType catalogType;
    public final Disposition disposition;
    public final FileType fileType;

    /**
     * Values are stored exactly as given, nulls included; nothing is checked or normalised here.
     */
    public JobDDHistoryDTO(int jobId, String stepName, String ddName, String ddDSN, String filePath, CatalogType catalogType,
            Disposition disposition, FileType fileType) {
        this.jobId = jobId;
        this.stepName = stepName;
        this.ddName = ddName;
        this.ddDSN = ddDSN;
        this.filePath = filePath;
        this.catalogType = catalogType;
        this.disposition = disposition;
        this.fileType = fileType;
    }
}
