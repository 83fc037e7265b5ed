/*
 * Runs Fling player discovery as a bound and started Android service, keeping the players found so
 * far in mDeviceList. The discovery listener adds and removes players as they appear and vanish.
 * Bound clients read that same list through getFlingNames and getRemoteMediaPlayerByName, for
 * example to pick a player by the name shown to the user. Discovery starts in onStartCommand and
 * stops in onDestroy.
 */
package com.calverel.android.sermons.fling;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import roboguice.util.Ln;

public class saFlingDiscoverService extends Service {
	private List<RemoteMediaPlayer> mDeviceList = new LinkedList<RemoteMediaPlayer>();
	private DiscoveryController mController;
	
	public List<String> getFlingNames() {
		Ln.d("getFlingNames()");

		List<String> flingNames = new ArrayList<String>();
		for (RemoteMediaPlayer pl : mDeviceList) {
			flingNames.add(pl.getName());
			Ln.d("adding - " + pl.getName());
		}
		return flingNames;
	}

	/**
	 * Returns the first player whose name matches exactly, or null when none does.
	 */
	public RemoteMediaPlayer getRemoteMediaPlayerByName(String name) {		
		Ln.d("Looking for: ["+name+"]...");
		for (RemoteMediaPlayer pl : mDeviceList) {
			if (name.equals(pl.getName())) {
				Ln.d("Found ["+name+"] in list");
				return pl;
			}
		}
		return null;
	}

	@Override
	public void onCreate() {
		Ln.d("saFlingDiscoverService onCreate called");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Ln.d("saFlingDiscoverService onStartCommand called");
		
		// A null intent, which a restarted sticky service can receive, returns without starting
		// discovery.
		if (intent == null) {
			Ln.d("saFlingDiscoverService got null start intent");
			return Service.START_STICKY;
		}
		
		mController = new DiscoveryController(this);
		mController.start(mDiscovery);

		return Service.START_STICKY;
		
	}

	@Override
	public void onDestroy() {
		
		Ln.d("saFlingDiscoverService onDestroy called");
		
		if (mController != null) {
			mController.stop();
		}

	}

    /**
     * Lets clients in the same process get the service object directly after binding.
     */
    public class LocalBinder extends Binder {
        public saFlingDiscoverService getService() {
        	Ln.d("getService() called");
            return saFlingDiscoverService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();  // Binder given to clients
    
    @Override
    public IBinder onBind(Intent intent) {
        Ln.d("onBind() called");
    	return mBinder;
    }
    
	private DiscoveryController.IDiscoveryListener mDiscovery = new DiscoveryController.IDiscoveryListener() {

		// Removing an equal entry before adding keeps one entry per player and moves a
		// rediscovered player to the end of the list.
		public void playerDiscovered(RemoteMediaPlayer player) {
			Ln.d("FLING - player discovered called " + player.getName());
			
			if (mDeviceList.contains(player)) {
				mDeviceList.remove(player);
				Ln.d("FLING - removed stale entry");
			} else {
				Ln.d("FLING - not in list");
			}
			
			Ln.d("FLING - adding to list");
			
			mDeviceList.add(player);
		}

		// Only a player already in the list is removed; an unknown one is ignored.
		public void playerLost(RemoteMediaPlayer player) {
			Ln.d("FLING - player removed called " + player.getName());			
			if (mDeviceList.contains(player)) {
				mDeviceList.remove(player);
				Ln.d("FLING - player removed!");
			}
		}

		public void discoveryFailure() {
			Ln.d("FLING - discovery failure");
		}
	};
}
