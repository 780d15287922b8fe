package com.solbezo.childrensongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.solbezo.childrensongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String cachefileName = intent.getStringExtra("com.solbezo.childrensongs.extra.FILENAME");
			if (cachefileName != null && cachefileName.equals(service.loadingName)) {
				service.queuedSaveName = cachefileName;
				
				service.cache = (AudioCacheMap)intent.getParcelableExtra("com.solbezo.childrensongs.extra.AUDIO_CACHE");

				if (cachefileName.equals(service.queuedLoadName)) {
					service.queuedLoadName = "";
				}
				service.cache.setListener(new CacheLoadListener(this));
				service.broadcastLoaded(cachefileName);

				service.loading = false;
				service.loadingName = "";
			}
		}
		else if ("com.solbezo.childrensongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String cachefileName = intent.getStringExtra("com.solbezo.childrensongs.extra.FILENAME");
			if (cachefileName != null && cachefileName.equals(service.loadingName)) {
				service.broadcastCancelled(cachefileName);

				service.loading = false;
				service.loadingName = "";
			}
		}
		else if ("com.solbezo.childrensongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String cachefileName = intent.getStringExtra("com.solbezo.childrensongs.extra.FILENAME");
            if (cachefileName != null && cachefileName.equals(service.loadingName)) {
                service.broadcastError();

                service.loading = false;
                service.loadingName = "";
            }
        }
	}
}
