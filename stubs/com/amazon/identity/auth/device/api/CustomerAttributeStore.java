/*
 * Stand-in for the device's sign-in service (not available here). A customer attribute is the user
 * data of the registered account (see MAPAccountManager) under the attribute's key; a missing one
 * answers an error bundle.
 */
package com.amazon.identity.auth.device.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

public final class CustomerAttributeStore {

    public static final String KEY_VALUE = "value_key";
    public static final String KEY_ERROR_CODE = "error_code_key";
    /** The error code of an attribute that the account does not have. */
    private static final int ERROR_ATTRIBUTE_NOT_FOUND = 1;

    public enum GetAttributeOptions {}

    private final Context m_context;

    private CustomerAttributeStore(Context context) {
        m_context = context;
    }

    public static CustomerAttributeStore getInstance(Context context) {
        return new CustomerAttributeStore(context);
    }

    /** The attribute as the device holds it, without asking any server. */
    public Bundle peekAttribute(String directedId, String key) {
        Account account = MAPAccountManager.findAccount(m_context, directedId);
        String value = (account == null) ? null : AccountManager.get(m_context).getUserData(account, key);
        Bundle result = new Bundle();
        if (value == null) {
            result.putInt(KEY_ERROR_CODE, ERROR_ATTRIBUTE_NOT_FOUND);
        } else {
            result.putString(KEY_VALUE, value);
        }
        return result;
    }

    public MAPFuture<Bundle> getAttribute(String directedId, String key, Callback callback,
                                          EnumSet<GetAttributeOptions> options) {
        final Bundle result = peekAttribute(directedId, key);
        final boolean failed = result.containsKey(KEY_ERROR_CODE);
        if (callback != null) {
            if (failed) {
                callback.onError(result);
            } else {
                callback.onSuccess(result);
            }
        }
        return new MAPFuture<Bundle>() {
            @Override
            public Bundle get(long timeout, TimeUnit unit) throws MAPCallbackErrorException {
                if (failed) {
                    throw new MAPCallbackErrorException(result);
                }
                return result;
            }
        };
    }

    public static String getValueOrAttributeDefault(Bundle result) {
        return result.getString(KEY_VALUE);
    }
}
