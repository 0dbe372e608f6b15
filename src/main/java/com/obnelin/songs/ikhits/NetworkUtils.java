package com.obnelin.songs.ikhits;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks for callers without a Context; the application sets the context once at
 * start (declared in the manifest), so services running without the screen are answered too.
 */
public final class NetworkUtils {
	static Context context;

	public static class App extends Application {
		@Override
		public void onCreate() {
			super.onCreate();
			context = this;
		}
	}

	private static NetworkInfo activeNetwork() {
		ConnectivityManager manager = context == null ? null
				: (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	public static boolean isOnline() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
