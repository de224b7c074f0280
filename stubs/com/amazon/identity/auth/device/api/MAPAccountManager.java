/*
 * Stand-in for the device's sign-in service (not available here). The registered account is the
 * Android account of ACCOUNT_TYPE; its name is the user's directed id.
 */
package com.amazon.identity.auth.device.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class MAPAccountManager {

    public static final String ACCOUNT_TYPE = "com.amazon.identity.auth.device.api.account";

    private final Context m_context;

    public MAPAccountManager(Context context) {
        m_context = context;
    }

    /** The directed id of the registered account, or null when none is registered. */
    public String getAccount() {
        Account account = findAccount(m_context, null);
        return account == null ? null : account.name;
    }

    /** The registered account, or the one with the given directed id when that is not null. */
    static Account findAccount(Context context, String directedId) {
        for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
            if (directedId == null || directedId.equals(account.name)) {
                return account;
            }
        }
        return null;
    }
}
