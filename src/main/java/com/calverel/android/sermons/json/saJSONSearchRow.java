package com.calverel.android.sermons.json;

/*
 title is heading if there is no url
 title and url if there is a url
 */
public class saJSONSearchRow {
	public String title;
	/**
	 * Null for heading rows, so check it before opening.
	 */
	public String url;
}
