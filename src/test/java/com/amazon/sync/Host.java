/*
 * Plays the Android system around the app under Robolectric. It registers packages, signatures and
 * provider services with the shadow package manager, and routes binds of the provider component to
 * a ProviderService binder. It also delivers broadcasts by idling the main looper and runs pending
 * one-time jobs through their JobService until none is left. Time is moved on with
 * ShadowSystemClock, and the alarms that fall due are fired. Every method works on the single
 * application from RuntimeEnvironment.
 */
package com.amazon.sync;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import com.amazon.sync.provider.ipc.ProviderService;
import com.amazon.sync.service.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What the system does around the app here, where Robolectric hosts it: it binds the provider
 * service app, lists providers of installed packages, runs scheduled jobs through their job
 * services and fires due alarms.
 */
public final class Host {

    /**
     * Used both as the meta-data key that holds a provider XML resource and as the intent filter
     * action by which provider services are found.
     */
    public static final String PROVIDER_ACTION = "com.amazon.sync.SyncProvider";
    /**
     * Component whose bindService calls bindProviderService answers.
     */
    public static final ComponentName PROVIDER_SERVICE =
            new ComponentName("com.amazon.sync.provider.ipc", "com.amazon.sync.provider.ipc.ProviderService");
    /** The sample provider of the app's own package (test_syncproviders.xml). */
    public static final String SAMPLE_AUTHORITY = "com.amazon.sync.test.notes";
    public static final String FTUE_AUTHORITY = "com.amazon.sync.service.ftue";
    public static final String SAMPLE_PROVIDER = "com.amazon.sync.test.NotesProvider";
    public static final String SAMPLE_SERVICE = "com.amazon.sync.test.SampleProviderService";
    /**
     * Key for the app's own package in addSampleProvider; a package signed with any other key
     * carries a different signature.
     */
    public static final String PLATFORM_KEY = "0a0b0c0d";
    public static final String REFRESH_SYNC_CONFIGURATION = "com.amazon.kindle.intent.REFRESH_SYNC_CONFIGURATION";
    /**
     * Wall-clock limit for one job in runJob; work on background threads runs on real time, not
     * Robolectric's clock.
     */
    private static final long JOB_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30);

    private Host() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Binds the stand-in provider service for its component. Its binder is handed over as one of
     * another process, so each call goes through a Parcel. As on Android, unbinding does not call
     * onServiceDisconnected.
     */
    public static void bindProviderService() {
        // ProviderService goes through its Robolectric lifecycle once, and every later bind shares
        // the binder taken here.
        final IBinder service = Robolectric.setupService(ProviderService.class).onBind(new Intent());
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        // The wrapper is a plain Binder with no attached interface, so a client's asInterface
        // finds no local object and falls back to its proxy.
        shadowOf(app()).setComponentNameAndServiceForBindService(PROVIDER_SERVICE, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        });
    }

    /**
     * Installs, or signs when it is installed, a package. Every installed package is signed; the
     * app's own package and the system's carry PLATFORM_KEY.
     */
    public static void installPackage(String packageName, String key) {
        // A null result means the package is not installed yet. Otherwise the returned object is
        // changed in place, so setting signatures re-signs the installed package.
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(packageName);
        if (info == null) {
            info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            shadowOf(app().getPackageManager()).installPackage(info);
            // Read back after installing, so the signature goes on the object the package manager
            // returns for the name, not on the one passed in.
            info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(packageName);
        }
        // Replaces any earlier signatures; calling again with another key re-signs the package.
        info.signatures = new Signature[] {new Signature(key)};
    }

    /** Adds a service to an installed package that declares sync providers in the app's XML resource. */
    public static void addProviderService(String packageName, String className, int xmlResource) {
        final ServiceInfo info = new ServiceInfo();
        info.packageName = packageName;
        info.name = className;
        // The package must already be installed through installPackage, or this lookup is null and
        // throws.
        info.applicationInfo = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(packageName).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putInt(PROVIDER_ACTION, xmlResource);
        // Called again for the same component with another XML, this replaces the service's
        // meta-data. The tests use that to change a provider's configuration.
        shadowOf(app().getPackageManager()).addOrUpdateService(info);
        shadowOf(app().getPackageManager()).addIntentFilterForService(
                new ComponentName(packageName, className), new IntentFilter(PROVIDER_ACTION));
    }

    /**
     * Registers the sample provider in the app's own package and has the app reload that
     * package's configuration, as it does when a package is updated.
     */
    public static void addSampleProvider() {
        installPackage(app().getPackageName(), PLATFORM_KEY);
        addProviderService(app().getPackageName(), SAMPLE_SERVICE, R.xml.test_syncproviders);
        // The "package" extra names the package to reload; MaintenanceServiceTest shows that a
        // refresh without it does nothing.
        broadcast(new Intent(REFRESH_SYNC_CONFIGURATION).putExtra("package", app().getPackageName()));
        // Receivers only schedule work; the jobs they queued run here, so the provider is loaded
        // once this returns.
        runJobs();
    }

    /** Sends a broadcast and lets its receivers run. */
    public static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        idle();
    }

    public static void idle() {
        // Runs the main looper's queued tasks that are due now, including broadcast receivers and
        // posted callbacks, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs every job that is due, one-time jobs that JobScheduler holds, through its job service,
     * until none is left. Returns them in the order they ran.
     */
    public static List<JobInfo> runJobs() {
        final JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        final List<JobInfo> ran = new ArrayList<>();
        // Pending jobs are read again on each pass, so a job scheduled by a running job also runs
        // in this call. Periodic jobs are never run here and are left pending; tests run those
        // directly through runJob.
        for (JobInfo job = nextJob(scheduler); job != null; job = nextJob(scheduler)) {
            // Cancelled before it runs, so the next pass does not pick it again, and a job that
            // schedules its own id anew is seen as new work.
            scheduler.cancel(job.getId());
            runJob(job);
            ran.add(job);
        }
        return ran;
    }

    /**
     * Returns the first pending one-time job in the scheduler's listing order, or null when only
     * periodic jobs or none are left.
     */
    private static JobInfo nextJob(JobScheduler scheduler) {
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (!job.isPeriodic()) {
                return job;
            }
        }
        return null;
    }

    /** Starts the job's service with the job's parameters and waits until it reports finished. */
    public static JobService runJob(JobInfo job) {
        final JobService service;
        try {
            // The class named by the job's component must be a JobService on the test classpath; a
            // missing class becomes an IllegalStateException.
            service = Robolectric.setupService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Only the job id, extras and transient extras reach the service; every other parameter is
        // null, zero or false.
        final JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(),
                job.getTransientExtras(), null, 0, false, false, false, null, null, null);
        // False means the job finished inside onStartJob. True means the work goes on elsewhere
        // until the service calls jobFinished.
        if (service.onStartJob(params)) {
            final long deadline = System.currentTimeMillis() + JOB_TIMEOUT_MS;
            while (!shadowOf(service).getIsJobFinished()) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("Job " + job.getId() + " did not finish");
                }
                // Idling lets work posted back to the main looper run and call jobFinished. The
                // short sleep gives background threads time between checks.
                idle();
                sleep();
            }
        }
        // Runs whatever the job posted as it finished, even for a job that ended at once.
        idle();
        return service;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the wait loop still goes on until the job finishes or
            // the deadline passes.
            Thread.currentThread().interrupt();
        }
    }

    /** Lets the clock run on by the given time, then fires the alarms that are due. */
    public static void advanceClock(long millis) {
        ShadowSystemClock.advanceBy(millis, TimeUnit.MILLISECONDS);
        final ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        // The list is copied because firing an alarm can run code that sets or cancels alarms. An
        // alarm set for elapsedRealtime() + 1000 fires after advanceClock(1000) but not after
        // advanceClock(999); advanceClock(0) fires only alarms already due.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            if (alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
                alarms.fireAlarm(alarm);
            }
        }
        idle();
    }

    /** How many syncs were requested on the app's sync account for the authority. */
    public static int syncRequests(Account account, String authority) {
        // Passing true creates the status when it is absent, so an authority with no requests
        // gives 0 instead of failing.
        return ShadowContentResolver.getStatus(account, authority, true).syncRequests;
    }
}
