/*
 * Single-method callback, registered through saIServiceControls.addNaturalEndListener, that
 * receives onNaturalEnd with no arguments.
 */
package com.calverel.android.sermons.service_controls;

public interface saControlsNaturalEndListener {
	 public void onNaturalEnd();
}
