/*
 * Checks that a provider call which meets a dead binder is made again on a fresh binding. The
 * first bind answers with a binder that counts the call, points later binds at a real
 * ProviderService and throws DeadObjectException. The connector must bind again and get its answer
 * from the real service.
 */
package com.amazon.sync.framework.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.amazon.sync.AppTest;
import com.amazon.sync.Host;
import com.amazon.sync.api.SyncRequestInfo;
import com.amazon.sync.provider.ipc.ProviderService;
import com.amazon.sync.provider.ipc.api.SyncContextImpl;
import com.amazon.sync.provider.ipc.api.SyncProviderXmlConfiguration;
import com.amazon.sync.provider.ipc.api.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class ProviderServiceConnectorTest extends AppTest {

    @Test
    public void callThatMeetsADeadProviderServiceIsMadeAgainOnANewBinding() throws Exception {
        final IBinder service = Robolectric.setupService(ProviderService.class).onBind(new Intent());
        final AtomicInteger deadCalls = new AtomicInteger();
        // With false, Robolectric does not deliver onServiceDisconnected when the dead connection
        // is unbound.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The bound process has died: its binder fails every call, and a new binding reaches the
        // restarted service.
        shadowOf(app).setComponentNameAndServiceForBindService(Host.PROVIDER_SERVICE, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                deadCalls.incrementAndGet();
                // This runs inside the failing transaction, so the new target is in place before
                // the connector sees the exception and binds again.
                shadowOf(app).setComponentNameAndServiceForBindService(Host.PROVIDER_SERVICE, service);
                throw new DeadObjectException();
            }
        });
        final SyncProviderXmlConfiguration config = SyncProviderCacheTest.config("p.a", "p.a.A", "X", 0);
        final SyncProviderPair pair = new SyncProviderPair(new ComponentName("p.a", "p.a.A"), config);
        final SyncContextImpl context = new SyncContextImpl.Builder(UserInfo.UNREGISTERED_USER, app)
                .setProviderConfiguration(config).build();

        final ExecutorService executor = Executors.newSingleThreadExecutor();
        // The call runs on a worker thread so that this thread can keep calling Host.idle every 10
        // ms until the call finishes.
        final Future<SyncRequestInfo> answer = executor.submit(
                () -> new ProviderServiceConnector(app).checkSyncNeededForProvider(pair, context));
        while (!answer.isDone()) {
            Host.idle();
            Thread.sleep(10);
        }
        executor.shutdown();
        // get rethrows any failure of the call, wrapped in ExecutionException. A count of 1 shows
        // that exactly one call reached the dead binder.
        assertNotNull(answer.get());
        assertEquals(1, deadCalls.get());
    }
}
