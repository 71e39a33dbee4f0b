/*
 * Downloads an XML document from a URL and parses it with SAX, turning each item element into a
 * map of the configured child element names to their text plus a computed "distance" field. The
 * constructor takes the element names, the item element name and a start latitude/longitude;
 * createFeed then parses, and getSecongMethod returns the collected list. While parsing,
 * start_item marks being inside an item, check[i] marks that element names[i] is open, and sb[i]
 * buffers its text until the item closes. Distances use the haversine formula and are formatted to
 * at most two decimal places.
 */
package com.lanvovo.findplace;

import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class GetAddressParser extends DefaultHandler {

	public String head_tile;
	public String head_desc;
	public String head_link;
    public boolean start_item = false;
    
    /**
     * One map per completed item, in document order.
     */
    ArrayList<HashMap<String,String>> mylist  = new ArrayList<HashMap<String,String>>();
    int count=0;
    
    String[] names;
    boolean[] check;
    double start_latitude;
    double start_longitude;
    
	StringBuffer[] sb;
	String startElementname;

	InputSource is;
	
	
	String[] namelist;
	LocationManager lm;
	Location location;
	SharedPreferences setting;
	
	/**
	 * mylat and mylag must parse as doubles or Double.valueOf throws NumberFormatException.
	 */
	public GetAddressParser(String[] namelist	,
			String startElementby,String mylat,String mylag) {
		
		this.names=namelist;
		
		check=new boolean[names.length];
		this.start_latitude=Double.valueOf(mylat);
		this.start_longitude=Double.valueOf(mylag);
		
		sb = new StringBuffer[names.length];
		this.startElementname=startElementby;
		 setVariables();
		
	}
	


	/**
	 * Arrays are index-aligned with names: check[i] and sb[i] both refer to names[i].
	 */
	public void setVariables() {

			for (int i = 0; i < names .length; i++) {
				check[i] = false;
				sb[i] = new StringBuffer();
				
			}

		}
	
	@Override
	public void startElement(String namespaceURI, String localName,

	String qName, Attributes haveAttributes) {
		
		for (int i = 0; i < names.length; i++)

		{
			if (localName.equals(names[i].toString())) {

				check[i] = true;
			}
		}
		if (localName.equals(startElementname)) {

			start_item = true;
		}

	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)

	throws SAXException {

		// Item close: every name's buffered text is copied into a fresh map and the buffer emptied
		// so it does not leak into the next item.
		if (localName.trim().equals(startElementname)) {

			start_item = false;
			HashMap<String,String> map1 = new HashMap<String, String>();
			try {
				 for (int i = 0; i < names.length; i++) {
				
					 
					map1.put(names[i], sb[i].toString());
					sb[i].replace(0, sb[i].length(), "");
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Requires names to include "Latitude" and "Longitude" with numeric text; otherwise
			// Float.valueOf throws and the exception leaves the parse.
			float dis=distFrom(Float.valueOf(map1.get("Latitude")),Float.valueOf(map1.get("Longitude")), Double.valueOf(start_latitude).floatValue(), Double.valueOf(start_longitude).floatValue());
			 DecimalFormat df = new DecimalFormat("##.##");
			 df.format(dis);
			 
			 map1.put("distance", df.format(dis));
				mylist.add(map1);
			}
		// Clears the open flag so text after this element closes is no longer buffered for it.
		for (int i = 0; i < names.length; i++) {
	try
	{
			if (localName.equals(names[i].toString())) {

				check[i] = false;

			}}
	catch (Exception e) {
	}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		String data;
		try {
			if (ch.equals(null))

				return;
			data = new String(ch).substring(start, start + length);
		} catch (Exception e) {
			return;
		}

		try {
			// Text is kept only inside an item and only for names currently open; text elsewhere
			// is dropped.
			if (start_item) {

				for (int i = 0; i < names.length; i++) {

					if ((check[i] == true)) {
						if ((data.length() != 0))
							sb[i].append(data);
					}
				}
			}
		} catch (Exception e) {
			try {

				Log.e("NewsDroid", e.toString());
			} catch (Exception ex) {
				

				return;
			}

		}

	}

	public void createFeed(String url) throws SocketTimeoutException,
			IOException, SAXException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();

			spf.setValidating(false);

			SAXParser sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();

			// Do not resolve external entities from the downloaded document
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException fe) {
			}

			xr.setContentHandler(this);
			try {
				URL u = new URL(url);

				URLConnection con = u.openConnection();
				// Connection attempts give up after 20000 ms with SocketTimeoutException, which is
				// rethrown to the caller.
				con.setConnectTimeout(20000);
				
				is = new InputSource(new InputStreamReader(con.getInputStream()));
			} catch (SocketTimeoutException t) {
				throw t;
			}
			xr.parse(is);
		} catch (IOException ie) {
			throw ie;
		} catch (SAXException se) {
			throw se;
		}

		catch (ParserConfigurationException pe) {

		}
	
	}

	/**
	 * Spherical law of cosines: degrees become radians by dividing by 57.29577951, and the central
	 * angle times 3963 gives miles, formatted like "3.14".
	 */
	public String getDist(String lat , String lng)

    {

            double lati = (  (Double.valueOf(lat)) / 57.29577951) ;

            double logi = ( (Double.valueOf(lng))/ 57.29577951) ;

            double longitude = -1.291366949411803;

            double latitude;

       
            try{
            latitude = this.start_latitude/ 57.29577951;

            longitude =  this.start_longitude/ 57.29577951;
            }
            catch(Exception e)
            {
            	latitude = 0.7113789418448563;
            }


            double R = 3963.0 * Math.acos(Math.sin(latitude) * Math.sin(lati)

            + Math.cos(latitude) * Math.cos(lati) * Math.cos(logi - longitude));

            DecimalFormat df = new DecimalFormat("##.##");

            String dist = df.format(R);
            return dist;

    }


	
	 /**
	  * Haversine distance on a sphere of radius 3958.75 miles, then converted to kilometres by
	  * 1609 metres per mile times 0.001. Example: one degree of latitude at equal longitude gives
	  * about 69.09 miles, returned as about 111.17.
	  */
	 public static float distFrom(float lat1, float lng1, float lat2, float lng2) {
	        double earthRadius = 3958.75;
	         
	        double dLat = Math.toRadians(lat2-lat1);
	        double dLng = Math.toRadians(lng2-lng1);
	         
	        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
	                   Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
	                   Math.sin(dLng/2) * Math.sin(dLng/2);
	         
	        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	        
	         
	        double dist = earthRadius * c;
	         
	        float meterConversion = 1609;
	        return (float)(dist * meterConversion * 0.001);
	    }

	// Returns the parsed items, each with its computed distance.

	public ArrayList<HashMap<String, String>> getSecongMethod() {
		return mylist;
	}

}
