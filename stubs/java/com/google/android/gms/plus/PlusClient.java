// Stand-in for Google Play services' Google+ client (a host program on a device, not served here): it
// signs in with the device's first Google account, and fails to connect when there is none.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;

public class PlusClient {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private final Context context;
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener connectionFailedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String accountName;

    private final Runnable connection = new Runnable() {
        @Override
        public void run() {
            Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
            if (accounts.length > 0) {
                accountName = accounts[0].name;
                connectionCallbacks.onConnected(null);
            } else {
                connectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null));
            }
        }
    };

    public PlusClient(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    /**
     * Reports to the callbacks on the main thread once connected or failed.
     */
    public void connect() {
        handler.post(connection);
    }

    public void disconnect() {
        handler.removeCallbacks(connection);
        accountName = null;
    }

    public boolean isConnected() {
        return accountName != null;
    }

    public String getAccountName() {
        return accountName;
    }
}
