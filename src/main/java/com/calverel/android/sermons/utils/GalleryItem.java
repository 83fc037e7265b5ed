/*
 * Holds one gallery picture's values as plain strings, filled field by field through the setters
 * and written to the debug log by dump(). No field is parsed or checked: widths, counts, flags and
 * dates stay text exactly as set, so callers convert them where they need numbers. Every field
 * starts as an empty string, so an item whose setters were never called still dumps as empty
 * brackets rather than null.
 */
package com.calverel.android.sermons.utils;

import roboguice.util.Ln;

/**
 * One picture of a gallery as the SOAP service's LoadGallery reports it, every field as text.
 */
public class GalleryItem {
	/**
	 * Empty-string defaults keep concatenation and comparisons free of null for any value that was
	 * never set; a setter given null still stores null.
	 */
	public String IsCreated = "";
	public String ID = "";
	public String Category = "";
	public String Volume = "";
	public String Image = "";
	public String ImgWidth = "";
	public String ImgHeight = "";
	public String Seq = "";
	public String Description = "";
	public String DescriptionTrunc = "";
	public String Enabled = "";
	public String Source = "";
	public String PageViewCount = "";
	public String EmailCount = "";
	public String RemovePicks = "";
	public String CreateDate = "";
	public String PhotoURL = "";
	public String ThumbnailURL = "";

	/**
	 * Each setter assigns its argument unchanged, with no trimming or validation.
	 */
	public void setIsCreated(String s) { IsCreated = s; }
	public void setID(String s) { ID = s; }
	public void setCategory(String s) { Category = s; }
	public void setVolume(String s) { Volume = s; }
	public void setImage(String s) { Image = s; }
	public void setImgWidth(String s) { ImgWidth = s; }
	public void setImgHeight(String s) { ImgHeight = s; }
	public void setSeq(String s) { Seq = s; }
	public void setDescription(String s) { Description = s; }
	public void setDescriptionTrunc(String s) { DescriptionTrunc = s; }
	public void setEnabled(String s) { Enabled = s; }
	public void setSource(String s) { Source = s; }
	public void setPageViewCount(String s) { PageViewCount = s; }
	public void setEmailCount(String s) { EmailCount = s; }
	public void setRemovePicks(String s) { RemovePicks = s; }
	public void setCreateDate(String s) { CreateDate = s; }
	public void setPhotoURL(String s) { PhotoURL = s; }
	public void setThumbnailURL(String s) { ThumbnailURL = s; }

	/**
	 * Logs one debug line per field, wrapped in square brackets so empty and whitespace-only
	 * values stay visible, between a start marker line and an end marker line.
	 */
	public void dump() {
		Ln.d("-- GalleryItem dump starts --");
		Ln.d("        IsCreated = [" + IsCreated + "]");
		Ln.d("               ID = [" + ID + "]");
		Ln.d("         Category = [" + Category + "]");
		Ln.d("           Volume = [" + Volume + "]");
		Ln.d("            Image = [" + Image + "]");
		Ln.d("         ImgWidth = [" + ImgWidth + "]");
		Ln.d("        ImgHeight = [" + ImgHeight + "]");
		Ln.d("              Seq = [" + Seq + "]");
		Ln.d("      Description = [" + Description + "]");
		Ln.d(" DescriptionTrunc = [" + DescriptionTrunc + "]");
		Ln.d("          Enabled = [" + Enabled + "]");
		Ln.d("           Source = [" + Source + "]");
		Ln.d("    PageViewCount = [" + PageViewCount + "]");
		Ln.d("       EmailCount = [" + EmailCount + "]");
		Ln.d("      RemovePicks = [" + RemovePicks + "]");
		Ln.d("       CreateDate = [" + CreateDate + "]");
		Ln.d("         PhotoURL = [" + PhotoURL + "]");
		Ln.d("     ThumbnailURL = [" + ThumbnailURL + "]");
		Ln.d("-- GalleryItem dump ends --");
	}
}
