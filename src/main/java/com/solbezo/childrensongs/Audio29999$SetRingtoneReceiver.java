package com.solbezo.childrensongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the result broadcasts of SetRingtoneService; both results are received but need no
 * action here.
 */
public class Audio29999$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio29999 audioActivity;

	public Audio29999$SetRingtoneReceiver(Audio29999 audioActivity) {
		super();
		this.audioActivity = audioActivity;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.solbezo.childrensongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // The ringtone was set; nothing more to do
        } else if ("com.solbezo.childrensongs.SetRingtoneService.ERROR".equals(action)) {
            // Setting the ringtone failed; nothing more to do
        }
    }
}
