package com.solbezo.childrensongs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the bound audio cache service to the activity, and takes it back when it goes.
 */
public class CacheServiceConnection implements ServiceConnection {

	private final Audio29999 activity;

	public CacheServiceConnection(Audio29999 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be a ServiceBinder around an AudioCacheService, or the casts throw.
		activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// This runs when the service is lost, not on unbind.
		activity.audioCacheService = null;
	}
}
