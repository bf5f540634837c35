/*
 * Binds to MediaPlayerService as soon as it is constructed and keeps the bound service object once
 * the connection callback delivers it through LocalBinder; a disconnect clears that reference.
 */
package com.fenlemex.newebsfm.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class AudioServiceInterface {
	
	private MediaPlayerService mService;
	
	public AudioServiceInterface(Context context) {
		// setPackage keeps the intent inside this app, and BIND_AUTO_CREATE starts the service if
		// needed; mService stays null until onServiceConnected runs asynchronously.
		context.bindService(new Intent(context, MediaPlayerService.class).setPackage(context.getPackageName()), mServiceConnection,Context.BIND_AUTO_CREATE);
	}
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MediaPlayerService.LocalBinder)service).getService();
			
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect both fields are null, so later code must not assume mService is
			// set.
			mServiceConnection = null;
			mService = null;
		}
	};
	
	public void play() {
	}
	
	public void playContinue(int i) {
	}
	
	public void setPlayList() {
	}

	public void playBookMark(int i) {
	}

}
