/*
 * Holds a job id, owner and reason that never change after construction. Equality and hashing both
 * use all three fields, so equal objects always hash alike, while the text form leaves out the
 * numeric id.
 */
package com.amazon.sync.framework.job;

import java.util.Objects;

public final class SimpleJobId implements JobId {

    private final int id;
    private final JobReason reason;
    private final JobOwner owner;

    SimpleJobId(final int id, JobOwner jobOwner, JobReason jobReason) {
        this.id = id;
        this.owner = jobOwner;
        this.reason = jobReason;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public JobReason getReason() {
        return reason;
    }

    @Override
    public JobOwner getOwner() {
        return owner;
    }


    @Override
    public boolean equals(Object o) {
        boolean ret = true;
        if (this != o) {
            // Requiring the exact same class means an AlarmJobIds never equals a SimpleJobId, even
            // when its values match.
            if (o == null || getClass() != o.getClass()) {
                ret = false;
            } else {
                final SimpleJobId jobId = (SimpleJobId) o;
                ret = id == jobId.id && owner.equals(jobId.getOwner()) && reason.equals(jobId.reason);
            }
        }

        return ret;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, owner, reason);
    }

    @Override
    public String toString() {
        // The id is left out, so alarm jobs 2001 and 2002 both print as
        // CLIENT_SYNC_SERVICE:SYNC_PROVIDER_ALARM.
        return String.format("%s:%s", owner, reason);
    }
}
