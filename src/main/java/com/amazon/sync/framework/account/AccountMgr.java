package com.amazon.sync.framework.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.amazon.sync.framework.R;

/** Information about the currently configured account. */
public class AccountMgr {
    /** Private constructor. */
    private AccountMgr() {}

    /** Create the Sync Account so that we can assign sync permissions to it. */
    public static Account createSyncAccount(Context context) {
        final String accountType = context.getString(R.string.account_type);
        final String accountName = context.getString(R.string.account_name);

        final Account account = new Account(accountName, accountType);
        final AccountManager accountManager =
                (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // addAccountExplicitly returns false when an account with this name and type already
        // exists. The result is ignored, so repeat calls still return an equal Account.
        accountManager.addAccountExplicitly(account, null, null);

        return account;
    }
}
