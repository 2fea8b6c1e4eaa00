/*
 * Keeps the last active network seen by ConnectivityManager and answers whether the device is
 * online or on Wi-Fi. The snapshot is read at construction, and after that it is refreshed only
 * when the nested receiver gets a connectivity broadcast and updates the instance that AppService
 * returns. Between updates the answers reflect the last stored snapshot.
 */
package by.obtevan.gifstory.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import by.obtevan.gifstory.AppService;

import com.google.common.base.Preconditions;

public class NetworkObserver {

	private ConnectivityManager connectivityManager;
	/**
	 * Null when there is no active network; isOnline and isConnectedWith check for that before
	 * dereferencing.
	 */
	private NetworkInfo activeNetwork;

	public NetworkObserver(Context context) {
		Preconditions.checkNotNull(context, "Context must not be null!");

		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		updateNetworkInfo();
	}

	public boolean isOnline() {
		return activeNetwork != null && activeNetwork.isConnected();
	}

	public boolean isConnectedWithWiFi() {
		return isConnectedWith(ConnectivityManager.TYPE_WIFI);
	}

	private boolean isConnectedWith(int connectionType) {
		// isOnline is checked first, so getType is never called on a null activeNetwork.
		return isOnline() && activeNetwork.getType() == connectionType;
	}

	private void updateNetworkInfo() {
		activeNetwork = connectivityManager.getActiveNetworkInfo();
	}

	public static class NetworkStateObserver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Other broadcast actions are ignored, so only connectivity changes refresh the shared
			// observer.
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				AppService.getNetworkObserver(context).updateNetworkInfo();
			}
		}

	}

}
