package com.welbenex.api.dto.files;

/**
 * The number of jobs matching a list filter.
 */
public class NumberOfRecordsDTO {
    public Long numberOfRecords;

    public void setNumberOfRecords(Long numberOfRecords) {
        this.numberOfRecords = numberOfRecords;
    }
}
