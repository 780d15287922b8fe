package com.solbezo.childrensongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.solbezo.childrensongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String fileUrl = intent.getStringExtra("com.solbezo.childrensongs.extra.FROM_URI");
			if ((fileUrl != null) && (fileUrl.length() > 0)) {
				if (service.cache.contains(fileUrl)) {
					String filePath = intent.getStringExtra("com.solbezo.childrensongs.extra.TO_PATH");
					service.cache.setStatus(fileUrl, DownloadStatus.DOWNLOADING);
					service.broadcastDownloading(fileUrl, filePath);
				}
			}
		}

		if ("com.solbezo.childrensongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String fileUrl = intent.getStringExtra("com.solbezo.childrensongs.extra.FROM_URI");
			if ((fileUrl != null) && (fileUrl.length() > 0)) {
				if (service.cache.contains(fileUrl)) {
					String filePath = intent.getStringExtra("com.solbezo.childrensongs.extra.TO_PATH");
					service.cache.setDownloaded(fileUrl, true);
					service.cache.setStatus(fileUrl, DownloadStatus.DOWNLOADED);
					boolean autoPlay = intent.getBooleanExtra("com.solbezo.childrensongs.extra.AUTOPLAY", false);

					service.broadcastDownloaded(fileUrl, filePath, autoPlay);
				}
			}
		} else if ("com.solbezo.childrensongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fileUrl = intent.getStringExtra("com.solbezo.childrensongs.extra.FROM_URI");
			if ((fileUrl != null) && (fileUrl.length() > 0)) {
				if (service.cache.contains(fileUrl)) {
					service.cache.setStatus(fileUrl, DownloadStatus.CANCELLED);
				}
			}
		} else if ("com.solbezo.childrensongs.FileDownloader.broadcast.ERROR".equals(action)) {
			String fileUrl = intent.getStringExtra("com.solbezo.childrensongs.extra.FROM_URI");
			if ((fileUrl != null) && (fileUrl.length() > 0)) {
				if (service.cache.contains(fileUrl)) {
					service.cache.setStatus(fileUrl, DownloadStatus.ERROR);

					String message = intent.getStringExtra("com.solbezo.childrensongs.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length() > 0))
						service.broadcastFileError(message);
					else
						service.broadcastError();
				}
			}
		}
	}
}
