package com.beltatra.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The login stored on the device as an account of this app's own type (its package name), which
 * the login screen offers when it has nothing else to fill in.
 */
public final class CredentialStore {
    private static final CredentialStore instance = new CredentialStore();

    public static final class Credentials {
        public String userName = "";
        public String password = "";
    }

    private CredentialStore() {
    }

    public static CredentialStore getInstance() {
        return instance;
    }

    /**
     * The first account of the app's type; empty fields when there is none.
     */
    public Credentials getCredentials(Context context) {
        Credentials credentials = new Credentials();
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccountsByType(context.getPackageName());
        if (accounts.length > 0) {
            credentials.userName = accounts[0].name;
            String password = manager.getPassword(accounts[0]);
            credentials.password = password != null ? password : "";
        }
        return credentials;
    }
}
