/*
 * Builds one SyncAdapter the first time any instance of this service is created, keeps it in a
 * static field shared by every instance in the process, and gives each binding client that
 * adapter's binder.
 */
package com.amazon.sync.framework.ftue;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FtueSyncService  extends Service {
    public static final String CONTENT_AUTHORITY = "com.amazon.sync.service.ftue";
    private static SyncAdapter s_syncAdapter = null;
    @Override
    public void onCreate(){
        super.onCreate();
        // The class lock makes the null check and the creation one step, so only one adapter is
        // created.
        synchronized (FtueSyncService.class){
            if(s_syncAdapter == null){
                s_syncAdapter = new SyncAdapter(this);
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return s_syncAdapter.getSyncAdapterBinder();
    }

}
