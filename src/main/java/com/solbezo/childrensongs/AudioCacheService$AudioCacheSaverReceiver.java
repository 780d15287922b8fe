package com.solbezo.childrensongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.solbezo.childrensongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String cachefileName = intent.getStringExtra("com.solbezo.childrensongs.extra.FILENAME");
			if ((cachefileName != null) && (cachefileName.equals(service.savingName))) {
				service.broadcastSaved(cachefileName);

				service.saving = false;
				service.savingName = "";
				if ((service.queuedLoadName != null) && (service.queuedLoadName.length() > 0)) {
					service.loadCache(service.queuedLoadName);
					service.queuedLoadName = "";
				}
			}
		} else if ("com.solbezo.childrensongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String cachefileName = intent.getStringExtra("com.solbezo.childrensongs.extra.FILENAME");
			if ((cachefileName != null) && (cachefileName.equals(service.savingName))) {
				service.broadcastCancelled(cachefileName);
				
				service.saving = false;
				service.savingName = "";
				if ((service.queuedLoadName != null) && (service.queuedLoadName.length() > 0)) {
					service.loadCache(service.queuedLoadName);
					service.queuedLoadName = "";
				}
			}
		} else if ("com.solbezo.childrensongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String cachefileName = intent.getStringExtra("com.solbezo.childrensongs.extra.FILENAME");
			if ((cachefileName != null) && (cachefileName.equals(service.savingName))) {
				service.broadcastError();
				
				service.saving = false;
				service.savingName = "";
				if ((service.queuedLoadName != null) && (service.queuedLoadName.length() > 0)) {
					service.loadCache(service.queuedLoadName);
					service.queuedLoadName = "";
				}
			}
		}
	}
}
