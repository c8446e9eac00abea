package org.util.hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Turns the speakerphone off while a wired headset is plugged in and on again when it is
 * unplugged. The headset state comes in the "state" extra of ACTION_HEADSET_PLUG: 1 plugged,
 * 0 unplugged.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {

	private AudioManager audioManager;

	public void setAudioManager(AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (audioManager != null && Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
			audioManager.setSpeakerphoneOn(intent.getIntExtra("state", 0) != 1);
		}
	}
}
