/*
 * Single-method callback, registered through saIServiceControls.addPositionListener, that receives
 * a playback position as a long.
 */
package com.calverel.android.sermons.service_controls;

public interface saControlsPositionListener{
	public void onPositionUpdated(long position);
}
