/*
 * Base for Robolectric tests that run the app as its host starts it. After each test it clears the
 * app's static singletons by reflection, so the next test's new application is the context they
 * pick up. Subclasses read app, call restartApp to act out a new process, and get the sync account
 * through account().
 */
package com.amazon.sync;

import android.accounts.Account;
import android.app.Application;

import com.amazon.sync.framework.CSFInit;
import com.amazon.sync.framework.database.SyncDataStore;
import com.amazon.sync.service.SyncApplication;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * A test of the app as its host starts it. Robolectric makes a new application for each test, but
 * the app's singletons keep the first context they are given, so they are dropped after each.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Application app = Host.app();

    @After
    public void dropSingletons() throws Exception {
        // The store is shut down while the singleton still points at it; once the field is
        // cleared, this instance can no longer be reached to stop it.
        SyncDataStore.getInstance(app).shutdown();
        // Class and field names are plain strings, so a renamed field fails here at teardown with
        // NoSuchFieldException rather than at compile time.
        clear("com.amazon.sync.framework.CSFInit", "s_instance");
        clear("com.amazon.sync.framework.database.SyncDataStore", "s_instance");
        clear("com.amazon.sync.framework.providers.UserInfoProvider", "s_instance");
        clear("com.amazon.firemetrics.MinervaMetricsManager", "instance");
    }

    /** Starts the app again, as in a new process. */
    protected void restartApp() throws Exception {
        // Clearing first makes onCreate build new singletons on the same application; preferences
        // and database files on disk are kept.
        dropSingletons();
        ((SyncApplication) app).onCreate();
    }

    /** The app's own sync account. */
    protected Account account() {
        return CSFInit.getInstance(app).getAccount();
    }

    /**
     * Nulls a static field by name; setAccessible lets it reach private fields, and the null
     * target works only because the field is static.
     */
    private static void clear(String className, String field) throws Exception {
        final Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
