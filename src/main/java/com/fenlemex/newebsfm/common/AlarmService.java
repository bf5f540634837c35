/*
 * Runs when the scheduled alarm broadcast arrives: it lowers a persisted "finish" counter kept
 * through TinyDB and asks a shown Setting fragment to refresh. Once the counter reaches zero or
 * below, it pauses any playing media with a toast, cancels the alarm through Setting and announces
 * the end on EventBus.
 */
package com.fenlemex.newebsfm.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.fenlemex.newebsfm.MainActivity;
import com.fenlemex.newebsfm.fragments.Setting;

import org.greenrobot.eventbus.EventBus;

public class AlarmService extends BroadcastReceiver {

	/**
	 * A new TinyDB is made on each broadcast, so nothing carries over between receipts.
	 */
	private TinyDB tinyDB;
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		S.Log("AlarmService Application finished @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		tinyDB = new TinyDB(context);
		// If the stored count is 1 it becomes 0 and the stop branch runs; a missing key reads as 0
		// and becomes -1, which also stops.
		int finishCount = tinyDB.getInt("finish", 0);
		finishCount--;
		tinyDB.putInt("finish", finishCount);

		if (MainActivity.getInstance() != null) {
			try {
				// Calls the fragment's visibility callback directly so it reruns its visible-state
				// handling; any exception is printed so the stop check below still runs.
				if (MainActivity.getInstance().findFragment(Setting.class) != null)
					MainActivity.getInstance().findFragment(Setting.class).onHiddenChanged(false);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The FinishEvent is posted at zero or below even when nothing was playing, and the alarm
		// is unregistered.
		if(tinyDB.getInt("finish", 0) <= 0){
			// Each link is checked for null, since the service or its player may not exist yet.
			if( MediaPlayerService.getInstance() != null && 
				MediaPlayerService.getInstance().getMediaPlayer() != null && 
				MediaPlayerService.getInstance().getMediaPlayer().isPlaying()){
				MediaPlayerService.getInstance().pauseMedia();
				Toast.makeText(context, "종료 설정으로 재생이 정지됩니다.", Toast.LENGTH_LONG).show();
			}
			Setting.unregisterAlarm(context.getApplicationContext());

            EventBus.getDefault().post(new S.FinishEvent());
		}
	}
}
