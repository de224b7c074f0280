/*
 * Maps the config-refresh job to its fixed scheduler job id, 0.
 */
package com.amazon.sync.framework;

public enum CSFJobId {
    REFRESH_CONFIGS(0);
    private int jobId;
    CSFJobId(int jobId) {
        this.jobId = jobId;
    }

    public int getJobId() {
        return jobId;
    }
}
