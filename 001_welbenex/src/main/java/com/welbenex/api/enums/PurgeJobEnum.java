package com.welbenex.api.enums;

/**
 * The outcome of a purge request.
 */
public enum PurgeJobEnum {
    JOBS_PURGED, NO_JOBS_FOUND, JOBS_NOT_PURGED
}
