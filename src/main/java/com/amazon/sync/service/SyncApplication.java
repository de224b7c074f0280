package com.amazon.sync.service;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.amazon.sync.framework.CSFInit;
import com.amazon.sync.framework.receivers.ApplicationChangedReceiver;
import com.amazon.sync.provider.ipc.api.utils.BuildProperties;

/**
 * creates all necessary instances to start
 * csf (like CSFInit and ApplicationChangedReceiver)
 * 
 */

public class SyncApplication extends Application {

  @Override
  public void onCreate() {
    /* instantiated to watch for package changes */
    new ApplicationChangedReceiver(this);
    // This is recorded before CSFInit is initialized, so the debuggable flag is already set when
    // initialize() runs.
    BuildProperties.setDebuggable((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    CSFInit.getInstance(this).initialize();
  }

}
