/*
 * Hands out ids for alarm jobs by adding a counter kept in private shared preferences to a fixed
 * start value. Each getId call first raises and stores the counter, so with a start of 2000 the
 * first call gives 2001 and the next 2002. reset puts the counter back to 0, and every instance
 * reading the same preferences file shares it.
 */
package com.amazon.sync.framework.job;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

/**
 * AlarmJobId
 * ## Description
 * <p/>
 * Generates job ids for alarm based jobs.
 */

public class AlarmJobIds implements JobId {

    private static final String JOB_PREFS = "JOB_PREFS";
    private static final String ALARM_JOB_COUNT_KEY = "ALARM_JOB_COUNT";

    private final SharedPreferences m_sharedPref;
    private final int m_countStart;

    AlarmJobIds(final Context context, final int countStart) {
        m_sharedPref = context.getSharedPreferences(JOB_PREFS, Context.MODE_PRIVATE);
        m_countStart = countStart;
    }

    @Override
    public JobReason getReason() {
        return JobReason.SYNC_PROVIDER_ALARM;
    }

    @Override
    public JobOwner getOwner() {
        return JobOwner.CLIENT_SYNC_SERVICE;
    }

    @Override
    public int getId() {
        // The counter is raised before it is added, so a returned id is above m_countStart
        // whenever the stored count is non-negative.
        return m_countStart + incrementCount();
    }

    /**
     * Resets the counter.
     */
    public void reset() {
        writeCount(0);
    }

    private int incrementCount() {
        return writeCount(m_sharedPref.getInt(ALARM_JOB_COUNT_KEY, 0) + 1);
    }

    private int writeCount(int count) {
        SharedPreferences.Editor editor = m_sharedPref.edit().putInt(ALARM_JOB_COUNT_KEY, count);
        // On the main thread, apply queues the disk write without blocking. Elsewhere, commit
        // writes it before returning.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            editor.apply();
        } else {
            editor.commit();
        }

        return count;
    }
}
