/*
 * Builds SOAP request envelopes for a mobile web service, sends them through saLoader, and turns
 * the XML replies into plain Java values: a live webcast count, one sermon's details, map
 * locations and gallery items. Caller strings pass through XMLIze before they are spliced into an
 * envelope. Most replies arrive as a parsed DOM Document from saLoader; sermon info arrives as raw
 * text and is parsed here. When no reply comes back the methods return null, or 0 for the count,
 * instead of throwing. Missing attributes read as empty strings, and GetSermonInfo swaps empty
 * text fields for a shared placeholder that setUnknownValue changes for all later calls.
 */
package com.calverel.android.sermons.soap;

import com.calverel.android.sermons.utils.GalleryItem;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import roboguice.util.Ln;

public class saSOAP {

	/**
	 * Single endpoint that every request in this class is posted to.
	 */
	public final static String URL = "https://web4.sa-media.com/SAMobile/mobile.asmx";
	/**
	 * Static placeholder shared by every caller; only the sanitize step of GetSermonInfo reads it,
	 * so a change takes effect on the next sermon lookup.
	 */
	private static String unknownValue = "Unknown";

	public static void setUnknownValue(String unknownVal) {
		unknownValue = unknownVal;
	}

	/**
	 * Sends an empty GetWebcastCount request and parses the text of the first Count element, so a
	 * reply holding <Count>3</Count> yields 3.
	 */
	public static int GetLiveWebcastCount(){
		Ln.d("SOAP - live webcast count requested");
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
			"  <soap:Body>" +
			"   <GetWebcastCount xmlns=\"http://www.calverel.com/mobile\">" +
			"    <request />" +
			"    </GetWebcastCount>" +
			"   </soap:Body>" +
			"</soap:Envelope>";
		// The second argument names the same operation as the body element, as in every request
		// below.
		Document doc = saLoader.loadSOAPDocument(URL, "http://www.calverel.com/mobile/GetWebcastCount", envelope);
		if(doc != null){
			// The search starts at the root element and covers all its descendants, so Count is
			// found however deeply the envelope nests it.
			String s = getNodeValueByTagName(doc.getDocumentElement(), "Count");
			int i = 0;
			// A missing or empty Count comes back as "", which Integer.parseInt would reject, so
			// that case is mapped to 0 first.
			if(s.equals(""))
				i = 0;
			else
				i = Integer.parseInt(s);
			Ln.d("SOAP - count is " + i);
			return i;
		}
		else{
			Ln.d("SOAP - live webcast not available, got null response");
			return 0;
		}				
	}
	
	/**
	 * Returns null when there is no reply, when the text does not parse, or when it has no
	 * SermonInfo element; otherwise it fills the response from that element's attributes.
	 */
	public static SermonInfoResponse GetSermonInfo(String sermonID){
		SermonInfoResponse response = new SermonInfoResponse();

		String envelope = "" +
		"<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
		"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
		"  <soap:Body>" +
		"    <GetSermonInfo xmlns=\"http://www.calverel.com/mobile\">" +
		"      <request>" +
		"        <SermonID>" + XMLIze(sermonID) + "</SermonID>" +
		"      </request>" +
		"    </GetSermonInfo>" +
		"  </soap:Body>" +
		"</soap:Envelope>";

		// Unlike the other requests, this one takes the reply as a string and parses it locally.
		String input = saLoader.loadSOAP(URL, "http://www.calverel.com/mobile/GetSermonInfo", envelope);

		if(input == null)
			return null;

		try{
			// DocumentBuilder.parse reads a stream, so the reply string is encoded to UTF-8 bytes
			// first.
			ByteArrayInputStream bais = new ByteArrayInputStream(input.getBytes("UTF-8"));
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document dom = builder.parse( bais );
			NodeList nl = dom.getElementsByTagName("SermonInfo");
			if(nl.getLength() == 0)
			{
				// Thrown into the catch below, which prints the trace and returns null.
				throw new Exception("Malformed SOAP, no <SermonInfo> element");
			}	
			else
			{
				// Only the first SermonInfo element is read, and its data sits in attributes
				// rather than child elements.
				Node info = nl.item(0);
		    	  	response.Title 		= getAttributeValue(info, "Title");
		    	  	response.Speaker 	= getAttributeValue(info, "Speaker");
		    	  	response.Source   	= getAttributeValue(info, "Source");
		    	  	response.SermonID   	= getAttributeValue(info, "SermonID");
					try
					{
						// A missing attribute gives "", which parseInt rejects, so the count falls
						// back to 0; "12" gives 12.
						response.CommentCount=Integer.parseInt(getAttributeValue(info, "CommentCount"));
					}
					catch(NumberFormatException ee){response.CommentCount = 0;}

		    	  	response.VideoFileName   	= getAttributeValue(info, "VideoFileName");
		    	  	// True only for the text "true" in any letter case; a missing attribute gives
		    	  	// "" and so false.
		    	  	response.Picks   	= getAttributeValue(info, "Picks").equalsIgnoreCase("true");
		    	  	response.SubTitle   	= getAttributeValue(info, "SubTitle");
		    	  	response.BibleText   	= getAttributeValue(info, "BibleText");
		    	  	response.SermonDate   	= getAttributeValue(info, "SermonDate");
		    	  	response.EventType   	= getAttributeValue(info, "EventType");
		    	  	response.ImageURL   	= getAttributeValue(info, "ImageURL");
		    	  	Ln.d("saSOAP sees getAttributeValue(info, \"SpeakerImageURL\") as: [" + getAttributeValue(info, "SpeakerImageURL") + "]");
		    	  	response.SpeakerImageURL   	= getAttributeValue(info, "SpeakerImageURL");
		    	  	response.ChurchName   	= getAttributeValue(info, "ChurchName");
		    	  	response.ChurchLocation   	= getAttributeValue(info, "ChurchLocation");
			}

		}catch(Exception e){
			e.printStackTrace();
			return null;
		}

		// sanitize
		if(response.Title.isEmpty())
			response.Title = unknownValue;
		// Ten text fields get the placeholder here, while VideoFileName, ImageURL and
		// SpeakerImageURL stay empty when the service leaves them out.
		if(response.Speaker.isEmpty())
			response.Speaker = unknownValue;
		if(response.Source.isEmpty())
			response.Source = unknownValue;
		if(response.SermonID.isEmpty())
			response.SermonID = unknownValue;
		if(response.SubTitle.isEmpty())
			response.SubTitle = unknownValue;
		if(response.BibleText.isEmpty())
			response.BibleText = unknownValue;
		if(response.SermonDate.isEmpty())
			response.SermonDate = unknownValue;
		if(response.EventType.isEmpty())
			response.EventType = unknownValue;
		if(response.ChurchName.isEmpty())
			response.ChurchName = unknownValue;
		if(response.ChurchLocation.isEmpty())
			response.ChurchLocation = unknownValue;

		return response;

	}

	/**
	 * Passing "map" as the match keeps every location the service returns.
	 */
	public static ArrayList<saMapLocation> GetAllMapLocations(String latitude, String longitude, String miles)
	{
		return GetAllMapLocationsSource(latitude, longitude, miles, "map");
	}

	// sourceMatch "map" keeps every location, anything else keeps only that source ID
	public static ArrayList<saMapLocation> GetAllMapLocationsSource(String latitude, String longitude, String miles, String sourceMatch)
	{
		// The request always sends "map" as the source ID and password; the sourceMatch filter
		// runs afterwards on the client.
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
		"  <soap:Body>" +
		"    <GetMapLocationsMinimal xmlns=\"http://www.calverel.com/mobile\">" +
		"      <request>" +
		"        <SourceID>map</SourceID>" +
		"        <SourcePassword>map</SourcePassword>" +
		"        <Latitude>" + XMLIze(latitude) + "</Latitude>" +
		"        <Longitude>" + XMLIze(longitude) + "</Longitude>" +
		"        <Miles>" + XMLIze(miles) + "</Miles>" +
		"      </request>" +
		"    </GetMapLocationsMinimal>" +
		"  </soap:Body>" +
		"</soap:Envelope>";		
		ArrayList<saMapLocation> response = new ArrayList<saMapLocation>();
		try{
			// If no document comes back, the next call throws and the catch returns null.
			Document doc = saLoader.loadSOAPDocument(URL, "http://www.calverel.com/mobile/GetMapLocationsMinimal", envelope);
			NodeList nl = doc.getElementsByTagName("saMapLocationsMinimalML");
			for(int i = 0; i < nl.getLength(); i++){
				Node node = nl.item(i);
				saMapLocation ml = new saMapLocation();
				// The minimal reply uses short attribute names, f0 to f9 then fa and fb, mapped in
				// that order onto the twelve fields.
				ml.SourceID=getAttributeValue(node, "f0");
				ml.SourceGeoLat=getAttributeValue(node, "f1");
				ml.SourceGeoLong=getAttributeValue(node, "f2");
				ml.SourceLocation=getAttributeValue(node, "f3");
				ml.SourceDesc=getAttributeValue(node, "f4");
				ml.Image=getAttributeValue(node, "f5");
				ml.State=getAttributeValue(node, "f6");
				ml.StateCode=getAttributeValue(node, "f7");
				ml.Zip=getAttributeValue(node, "f8");
				ml.City=getAttributeValue(node, "f9");
				ml.County=getAttributeValue(node, "fa");
				ml.Country=getAttributeValue(node, "fb");
				// The comparison is exact and case-sensitive: a sourceMatch of "abc" keeps only
				// locations whose f0 is "abc".
				if(!sourceMatch.equals("map")){
					if(ml.SourceID.equals(sourceMatch))
						response.add(ml);
				}
				else
					response.add(ml);
			}
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return response;
	}
	
	// returns a list of all locations matching a certain criteria
	public static ArrayList<saMapLocation> SearchMapLocations(String searchString, String km)
	{
		// The reply elements here carry full attribute names, and every match is kept with no
		// client-side filter.
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
		"  <soap:Body>" +
		"    <SearchMapLocations xmlns=\"http://www.calverel.com/mobile\">" +
		"      <request>" +
		"        <SearchString>" + XMLIze(searchString) + "</SearchString>" +
		"        <KM>" + XMLIze(km) + "</KM>" +
		"      </request>" +
		"    </SearchMapLocations>" +
		"  </soap:Body>" +
		"</soap:Envelope>";		
		ArrayList<saMapLocation> response = new ArrayList<saMapLocation>();
		try{
			// A missing document makes the lookup below throw, and the catch returns null.
			Document doc = saLoader.loadSOAPDocument(URL, "http://www.calverel.com/mobile/SearchMapLocations", envelope);
			NodeList nl = doc.getElementsByTagName("saMapLocationsML");
			for(int i = 0; i < nl.getLength(); i++){
				Node node = nl.item(i);
				saMapLocation ml = new saMapLocation();
				ml.SourceID=getAttributeValue(node, "SourceID");
				ml.SourceGeoLat=getAttributeValue(node, "SourceGeoLat");
				ml.SourceGeoLong=getAttributeValue(node, "SourceGeoLong");
				ml.SourceLocation=getAttributeValue(node, "SourceLocation");
				ml.SourceDesc=getAttributeValue(node, "SourceDesc");
				ml.Image=getAttributeValue(node, "Image");
				ml.State=getAttributeValue(node, "State");
				ml.StateCode=getAttributeValue(node, "StateCode");
				ml.Zip=getAttributeValue(node, "Zip");
				ml.City=getAttributeValue(node, "City");
				ml.County=getAttributeValue(node, "County");
				ml.Country=getAttributeValue(node, "Country");
				response.add(ml);
			}
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return response;
	}	

	/**
	 * Each GalleryML element becomes one GalleryItem, filled from the element's children rather
	 * than its attributes.
	 */
	public static ArrayList<GalleryItem> GetGallery(String categoryID)
	{
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
		"  <soap:Body>" +
		"    <LoadGallery xmlns=\"http://www.calverel.com/mobile\">" +
		"      <request>" +
		"        <Category>" + XMLIze(categoryID)+ "</Category>" +
		"      </request>" +
		"    </LoadGallery>" +
		"  </soap:Body>" +
		"</soap:Envelope>";		
		ArrayList<GalleryItem> response = new ArrayList<GalleryItem>();
		try{
			Document doc = saLoader.loadSOAPDocument(URL, "http://www.calverel.com/mobile/LoadGallery", envelope);
			NodeList nl = doc.getElementsByTagName("GalleryML");
			for(int i = 0; i < nl.getLength(); i++){
				Ln.d("Node " + i + " fields...");
				Node node = nl.item(i);
				Ln.d("Node name is " + node.getNodeName());

				GalleryItem item = new GalleryItem();

				// Copy each known child element into the item
				NodeList children = node.getChildNodes();				

				// Whitespace text nodes between elements, if present, are named "#text" and fall
				// through to the ignore branch.
				for(int j = 0; j < children.getLength(); j++){
					String child = children.item(j).getNodeName();
					// getTextContent joins all text under the child, so nested markup collapses to
					// its text.
					String value = children.item(j).getTextContent();
					Ln.d(" Child name is " + child + " value=[" + value + "] belongs to " + node.getNodeName());
					if ( child.equals("IsCreated") ) {
						item.setIsCreated(value);
					} else
					if ( child.equals("ID") ) {
						item.setID(value);
					} else
					if ( child.equals("Category") ) {
						item.setCategory(value);
					} else
					if ( child.equals("Volume") ) {
						item.setVolume(value);
					} else
					if ( child.equals("Image") ) {
						item.setImage(value);
					} else
					if ( child.equals("ImgWidth") ) {
						item.setImgWidth(value);
					} else
					if ( child.equals("ImgHeight") ) {
						item.setImgHeight(value);
					} else
					if ( child.equals("Seq") ) {
						item.setSeq(value);
					} else
					if ( child.equals("Description") ) {
						item.setDescription(value);
					} else
					if ( child.equals("DescriptionTrunc") ) {
						item.setDescriptionTrunc(value);
					} else
					if ( child.equals("Enabled") ) {
						item.setEnabled(value);
					} else
					if ( child.equals("Source") ) {
						item.setSource(value);
					} else
					if ( child.equals("PageViewCount") ) {
						item.setPageViewCount(value);
					} else
					if ( child.equals("EmailCount") ) {
						item.setEmailCount(value);
					} else
					if ( child.equals("RemovePicks") ) {
						item.setRemovePicks(value);
					} else
					if ( child.equals("CreateDate") ) {
						item.setCreateDate(value);
					} else
					if ( child.equals("PhotoURL") ) {
						item.setPhotoURL(value.replace("http://","https://"));
					} else
					if ( child.equals("ThumbnailURL") ) {
						item.setThumbnailURL(value.replace("http://","https://"));
					} else
					{
						Ln.d("IGNORING UNKNOWN FIELD: " + child);
					}
				}
				item.dump();
				response.add(item);

			}
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return response;
	}

	/**
	 * Expects an element node, since only elements have attributes; it returns "" instead of null
	 * for a missing attribute, so callers can call string methods on the result without checking.
	 */
	public static String getAttributeValue (Node n, String attr) {
		Node namedItem = n.getAttributes().getNamedItem(attr);
		if (namedItem == null) {
			return "";
		} else {
			return namedItem.getNodeValue();
		}
	}

	/**
	 * Reads the first descendant with the tag and returns the value of its first child, so
	 * <Count>5</Count> gives "5", while an empty or missing element gives "".
	 */
	private static String getNodeValueByTagName(Node n, String tagName){
		Element e = (Element)n;
		if(e.getElementsByTagName(tagName).getLength() != 0){
			if(e.getElementsByTagName(tagName).item(0).hasChildNodes())
			{
				return e.getElementsByTagName(tagName).item(0).getChildNodes().item(0).getNodeValue();
			}
			else
				return "";
		}
		else return "";
	}

	/**
	 * Escapes &, < and > for use as element text; quotes are left alone, so the result fits
	 * element content only. A null input is returned as null, and "a<b&c" becomes "a&lt;b&amp;c".
	 */
	public static String XMLIze(String s)
	{
		if(s == null)
			return null;
		// "&" goes first so the entities added below are not escaped again
		s=s.replace("&","&amp;");
		s=s.replace("<","&lt;");
		s=s.replace(">","&gt;");
		return s;
	}
}
