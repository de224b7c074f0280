/*
 * Answers the account manager for the service's local sync account. That account has no
 * credentials, tokens or features to report, so every call returns no result, except
 * editProperties, which refuses outright by throwing.
 */
package com.amazon.sync.framework.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

/**
 * Authenticator of the service's own local sync account. The account exists only so that syncs
 * can be requested on it; it has no credentials, so every operation has nothing to answer.
 */
public class SyncAccountAuthenticator extends AbstractAccountAuthenticator {

    public SyncAccountAuthenticator(Context context) {
        super(context);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // There are no properties to edit, so this throws instead of returning null like the other
        // operations.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        // Returns null and adds nothing; no result bundle is produced for an add request.
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        // No credentials exist, so there is never an auth token to hand out.
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }
}
