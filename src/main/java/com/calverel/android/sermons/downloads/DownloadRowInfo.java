/*
 * Holds the data for one row of a downloads list. A row is either a header row, marked with
 * setHeader and given its text through setHeaderText, or a sermon row. A sermon row carries its
 * progress bar, sermon details, file locations and size counters. setInfoFromSermonInfo fills the
 * sermon details from a SermonInfoResponse in one call, and the other members are plain accessors.
 */
package com.calverel.android.sermons.downloads;

import android.widget.ProgressBar;

import com.calverel.android.sermons.soap.SermonInfoResponse;

import roboguice.util.Ln;

public class DownloadRowInfo {
	
	private String url;
	private String file;
	private String sermonid;
	private String title;
	private String speaker;
	private String church;
	/**
	 * Boxed Boolean: the no-argument constructor leaves it null, so getFinished returns null until
	 * a setter, setInfoFromSermonInfo or the four-argument constructor sets it.
	 */
	private Boolean finished;
	private String headerText;

	private String imageURL;
	private String imageFile;
	
	private ProgressBar progressBar;
	private int fileSizeOnDisk;
	private int finalFileSize;
	/**
	 * Only goes one way: setHeader sets it true and no method clears it.
	 */
	private boolean header=false;

	// ctor
	public DownloadRowInfo(){
		
	}
	public DownloadRowInfo(ProgressBar _progressBar,
			String _title,
			String _speaker,
			String _church
			){
		
		progressBar = _progressBar;
		title = _title;
		speaker = _speaker;
		church = _church;
		finished = false;
	}

	public void setHeader() {
		this.header = true;		
	}

	public boolean getHeader() {
		return header;
	}
	
	public String getHeaderText(){
		return headerText;
		
	}
	public void setHeaderText(String text){
		this.headerText = text;
		
	}

	// getters, setters
	public void setInfoFromSermonInfo(SermonInfoResponse response){
		
		// A null SermonID keeps whatever sermonid the row already had and only logs it. The other
		// fields below are still overwritten either way.
		if ( response.SermonID != null ){
			setSermonid(response.SermonID);

		}else{
			Ln.d("Catastrophic error: SermonID is null");
		}
		church = response.ChurchName;
		speaker = response.Speaker;
		title = response.Title;
		imageURL = response.SpeakerImageURL;
		// Filling from a response always marks the row unfinished, even one reused from an earlier
		// download.
		finished = false;
	}
	public ProgressBar getProgressBar() {
		return progressBar;
	}
	
	public void setProgressBar(ProgressBar _progressBar) {
		progressBar = _progressBar;
	}
	
	/**
	 * Returns the same field as getTitle.
	 */
	public String getSermonName() {
		return title;
	}
	public void setTitle(String _title){
		title = _title;
	}
	
	public String getTitle() {
		return title;
	}
	public String getChurch() {
		return church;
	}
	
	public void setChurch(String _church) {
		church = _church;
	}
	
	public String getSpeaker() {
		return speaker;
	}
	
	public void setSpeaker(String _speaker) {
		speaker = _speaker;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String _url) {
		url = _url;
	}
	public String getFile() {
		return file;
	}
	
	public void setFile(String _file) {
		file = _file;
	}
	
	public String getImageURL(){
		return this.imageURL;
	}
	
	public void setImageURL(String _url){
		this.imageURL = _url;
	}public String getSermonid() {
		return sermonid;
	}
	public void setSermonid(String _sermonid) {
		this.sermonid = _sermonid;
	}
	public String getImageFile() {
		return imageFile;
	}
	public void setImageFile(String _imageFile) {
		this.imageFile = _imageFile;
	}
	public Boolean getFinished() {
		if ( progressBar != null ){
			return this.finished;
		}else{
			return this.finished;
		}
	}
	public void setFinished(Boolean finished) {
		this.finished = finished;
	}
	public int getFileSizeOnDisk() {
		return fileSizeOnDisk;
	}
	public void setFileSizeOnDisk(int fileSizeOnDisk) {
		this.fileSizeOnDisk = fileSizeOnDisk;

		
	}
	public int getFinalFileSize() {
		return finalFileSize;
	}
	public void setFinalFileSize(int finalFileSize) {
		this.finalFileSize = finalFileSize;
	}
	

}
