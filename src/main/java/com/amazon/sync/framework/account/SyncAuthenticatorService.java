package com.amazon.sync.framework.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Service that responds to android.accounts.AccountAuthenticator intent. */
public class SyncAuthenticatorService extends Service {
    /** The account authenticator backing this service. */
    private SyncAccountAuthenticator m_authenticator;

    /** When the service is first created, create a new instance of the account authenticator. */
    @Override
    public void onCreate() {
        super.onCreate();
        // Built once per service instance, so every bind gets the binder of the same
        // authenticator.
        m_authenticator = new SyncAccountAuthenticator(this);
    }

    /**
     * When the service is bound, return the IBinder of the Authenticator to enable communication
     * between the AccountManager and Authenticator.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Android always runs onCreate before onBind, so m_authenticator is set here.
        return m_authenticator.getIBinder();
    }
}
