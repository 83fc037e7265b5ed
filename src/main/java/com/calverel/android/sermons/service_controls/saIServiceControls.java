package com.calverel.android.sermons.service_controls;

/*
Interface to be implemented by classes that act as controls for services.
*/
public interface saIServiceControls {

	/*
	 * Playback controls for the service
	 */
	public void performPlayPause();

	public void performFastForward();

	public void performRewind();

	public void performStop();

	public void performPlay();
	
	public void performPause();

	/*
	 * Position listeners
	 */
	public void addPositionListener(saControlsPositionListener pl);

	/**
	 * Removes a listener previously passed to addPositionListener.
	 */
	public void removePositionListener(saControlsPositionListener pl);

	/*
	 * NaturalEnd listeners
	 */
	public void addNaturalEndListener(saControlsNaturalEndListener nel);

	/**
	 * Removes a listener previously passed to addNaturalEndListener.
	 */
	public void removeNaturalEndListener(saControlsNaturalEndListener nel);

	/*
	 * Gets and sets the current playback position
	 */
	public long getCurrentPosition();

	/**
	 * Moves playback to pos, in the same units getCurrentPosition reports.
	 */
	public void performSeek(long pos);

	/*
	 * Gets the total length of the stream
	 */
	public long getDuration();

	/*
	 * Turn the volume up or down
	 */
	public void volumeUp();

	public void volumeDown();

	/*
	 * Determine if currently playing
	 */
	public boolean isPlaying();

}
