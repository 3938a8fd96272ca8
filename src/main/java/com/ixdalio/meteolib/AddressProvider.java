/*
 * Turns place names or coordinates into MeteoAddress lists, first through the Android Geocoder
 * and, when that throws IOException, through the Google geocoding XML service. Every search
 * reports its outcome through AddressProviderNotifier.notifyEndProcess instead of returning a
 * value, and it runs on the caller's thread because the Geocoder and network work is synchronous.
 * The web path builds a URL, reads the whole response into a buffer, and walks it with a pull
 * parser. The parser tracks the current element path and builds one MeteoAddress per result
 * element. ADM_AREA_LEVEL is static state read during that parse, so setSearchPublicArea affects
 * every later search.
 */
package com.ixdalio.meteolib;

import android.location.Address;
import android.location.Geocoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AddressProvider {

	public static final String ADM_AREA_LEVEL1 = "administrative_area_level_1";
	public static final String ADM_AREA_LEVEL2 = "administrative_area_level_2";
	
	/**
	 * Address component type whose long name is kept as the administrative area while parsing; it
	 * starts as level 1.
	 */
	private static String ADM_AREA_LEVEL=ADM_AREA_LEVEL1;
	
	public static final void setSearchPublicArea(String area)
	{
		ADM_AREA_LEVEL=area;
	}
	
	/**
	 * Listener to get back results of the current operation
	 * 
	 */
	public static interface AddressProviderNotifier {
		/**
		 * On success the list is passed with error false, and an empty list means nothing matched;
		 * if fetching or parsing fails on the web path, null is passed with error true.
		 */
		void notifyEndProcess(List<MeteoAddress> adrlist, boolean error);
	};
	
	/**
	 * Returns the url to call by address search
	 */
	private static String getUrlGeocode(String lang, String address) {
		StringBuffer urlString = new StringBuffer();
		try {
			urlString.append("https://maps.googleapis.com/maps/api/geocode/xml?language="+lang+"&address=");
			// The encoder turns spaces into '+', so "New York" is sent as "New+York". If the
			// encoding throws, the stack trace is printed and the URL is returned without the
			// address value.
			urlString.append(URLEncoder.encode(address, "UTF-8"));
			urlString.append("&sensor=false");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return urlString.toString();
	}
	
	/**
	 * Returns the url to call by reverse address search
	 */
	private static String getUrlGeocodeReverse(String lang, double latitude, double longitude) {
		StringBuffer urlString = new StringBuffer();
		urlString.append("https://maps.googleapis.com/maps/api/geocode/xml?language="+lang+"&latlng=");
		urlString.append(latitude);
		urlString.append(",");
		urlString.append(longitude);
		urlString.append("&sensor=false");
		return urlString.toString();
	}

		
	/**
	 * Returns the InputStream of the URLConnection for a url, or null on failure
	 */
	private static InputStream getConnection(String url) {
		InputStream is = null;
		try {
			URLConnection conn = new URL(url).openConnection();
			is = conn.getInputStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * uses Geocoder to get address for geographic position by reverse search
	 * 
	 * @param geocoder
	 * @param lang
	 * @param lat
	 * @param lon
	 * @param parent
	 * @throws IOException
	 */
	public static void searchAddressWithGeocoder(Geocoder geocoder,
			String lang,double lat,double lon, AddressProviderNotifier parent) throws IOException {
		// Up to five candidates are requested, but only the first (best) one is looked at. It
		// is kept only when its country code equals MeteoActivity.COUNTRY_ISO2; otherwise an empty
		// list is reported.
		List<Address> adrlist = geocoder.getFromLocation(lat, lon, 5);
		LinkedList<MeteoAddress> meteoAddresses = new LinkedList<MeteoAddress>();
		if(adrlist.size()>=1) {
			Address geocoderAddress=adrlist.get(0);
			if(MeteoActivity.COUNTRY_ISO2.equals(geocoderAddress.getCountryCode())) {
				MeteoAddress meteoAddress = new MeteoAddress(geocoderAddress);
				meteoAddresses.add(meteoAddress);
			}			
		}
		parent.notifyEndProcess(meteoAddresses, false);
	}
	
	/**
	 * Extracts the city name from an address line, skipping a leading
	 * street number and anything after the first comma
	 */
	public static String getCityNameFromAddressLine(String addressLine)
	{	
		String adr;
		int index = addressLine.indexOf(" ");
		if( -1==index ) {
			adr = addressLine;
		}
		else {
			// Example: in "12 Rue Haute, Lyon" the first word "12" contains a digit, so it is
			// dropped, and cutting at the comma gives "Rue Haute". "Lyon, France" keeps its first
			// word and becomes "Lyon".
			if( addressLine.substring(0, index).matches(".*[0-9].*") ) {
				adr = addressLine.substring(index+1);
			}
			else {
				adr=addressLine;
			}
		}
		index = adr.indexOf(",");
		if (-1 != index) {
			adr = adr.substring(0, index);
		}
		return adr;
	}
	
	
	
	/**
	 * uses Geocoder to get addresses for a name
	 * 
	 * @param geocoder
	 * @param lang
	 * @param addressname
	 * @param parent
	 * @throws IOException
	 */
	public static void searchAddressWithGeocoder(Geocoder geocoder,
			String lang, String addressname, AddressProviderNotifier parent)
			throws IOException {
		int i, len;
		// Up to ten matches are requested, and each one whose country code equals
		// MeteoActivity.COUNTRY_ISO2 is kept in Geocoder order.
		List<Address> adrlist = geocoder.getFromLocationName(addressname, 10);
		LinkedList<MeteoAddress> meteoAddresses = new LinkedList<MeteoAddress>();
		len = adrlist.size();
		for (i = 0; i < len; i++) {
			Address geocoderAddress=adrlist.get(i);
			if(MeteoActivity.COUNTRY_ISO2.equals(geocoderAddress.getCountryCode())) {
				MeteoAddress meteoAddress = new MeteoAddress(geocoderAddress);
				meteoAddresses.add(meteoAddress);
			}
		}
		parent.notifyEndProcess(meteoAddresses, false);
	}

	/**
	 * By default geocoder is used, but if it fails google api is called
	 */

	public static void searchAddress(Geocoder geocoder, String lang, double lat,double lon,
			AddressProviderNotifier parent) {
		try {
			searchAddressWithGeocoder(geocoder, lang, lat,lon, parent);
		} catch (IOException e) {
			// Only IOException triggers the web fallback; any Geocoder result, even an empty list,
			// is otherwise final.
			searchAddressWithGoogleApi(lang, lat,lon, parent);
		}
	}

	/**
	 * By default geocoder is used, but if it fails google api is called
	 */

	public static void searchAddress(Geocoder geocoder, String lang,
			String addressname, AddressProviderNotifier parent) {
		try {
			searchAddressWithGeocoder(geocoder, lang, addressname, parent);
		} catch (IOException e) {
			searchAddressWithGoogleApi(lang, addressname, parent);
		}
	}

	/**
	 * Search the list of cities found for an lat,lon using google api xml mode
	 * 
	 * @param lang
	 *            language
	 * @param lat
	 *            latitude
	 * @param lon
	 *            longitude
	 * @param parent
	 *            the class calling this method
	 */
	public static void searchAddressWithGoogleApi(String lang, double lat, double lon,
			AddressProviderNotifier parent) {
		String url = getUrlGeocodeReverse(lang, lat, lon);
		getMeteoAddressesForGoogleApiUrl(url, parent);
	}
	
	/**
	 * Search the list of cities found for an address using google api xml mode
	 * 
	 * @param lang
	 *            language
	 * @param addressname
	 *            name to search
	 * @param parent
	 *            the class calling this method
	 */
	public static void searchAddressWithGoogleApi(String lang, String addressname,
			AddressProviderNotifier parent) {
		String url = getUrlGeocode(lang, addressname);
		getMeteoAddressesForGoogleApiUrl(url, parent);
	}
	
	
	private static StringBuffer getStringBufferForGoogleApiUrl(String url) throws IOException {
		InputStream sbi = getConnection(url);
		if (sbi == null) {
			// Turns getConnection's null into an IOException, so getMeteoAddressesForGoogleApiUrl
			// reports it as an error through its catch.
			throw new IOException("getStringBufferForGoogleApiUrl: Unable to get a connection (url="+url+")");
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(sbi,
				"UTF-8"));
		String read;
		StringBuffer sb = new StringBuffer();
		while ((read = in.readLine()) != null) {
			// Each line is re-terminated with "\n", and the whole response is buffered before
			// parsing starts.
			sb.append(read).append("\n");
		}
		in.close();
		sbi.close();
		return sb;
	}
	
	/**
	 * Appends one path segment, so goDown("", "GeocodeResponse") gives "/GeocodeResponse". goUp
	 * removes the last segment, turning "/GeocodeResponse/result" back into "/GeocodeResponse".
	 */
	private static String goDown(String path, String tag) {
		return new StringBuilder(path).append("/")
		.append(tag).toString();
	}
	
	private static String goUp(String path) {
		return path.substring(0, path.lastIndexOf("/"));
	}

	
	private static void getMeteoAddressesForGoogleApiUrl(String url, AddressProviderNotifier parent) {
		LinkedList<MeteoAddress> addresses = new LinkedList<MeteoAddress>();
		try {
		StringBuffer sb = getStringBufferForGoogleApiUrl(url);
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(sb.toString()));
		int eventType = xpp.getEventType();
		MeteoAddress currentAddress = null;
		// currentPath mirrors the stack of open elements, starting empty. Exact path comparisons
		// below use it to tell which element a TEXT event belongs to.
		String currentPath = "";
		String currentType = null;
		String currentLongname = null;
		String currentShortname = null;
		String currentAdministrativeArea = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				currentPath = goDown(currentPath, xpp.getName());
				if (currentPath.equals("/GeocodeResponse/result")) {
					currentAddress = new MeteoAddress();
				}
				break;
			case XmlPullParser.END_TAG:
				currentPath = goUp(currentPath);
				// Closing a result element brings the path back to GeocodeResponse. At that point
				// the address is finished and every per-result value is cleared, so nothing
				// carries into the next result.
				if (currentAddress != null && currentPath.equals("/GeocodeResponse")) {
					// A result with no locality takes the administrative area as its city.
					// Otherwise the area is stored separately only when it differs from the city,
					// so a name that is both city and area is not repeated.
					if (currentAddress.getCity() == null && currentAdministrativeArea !=null) {
						// city not found , replace it with administrative area
						currentAddress.setCity(currentAdministrativeArea);
					}
					else {
						// if in the meantime, administrative_area_level_1 is found
						if (currentAdministrativeArea !=null && !currentAdministrativeArea.equals(currentAddress.getCity())) {
							currentAddress.setAdministrativeAddress(currentAdministrativeArea);
						}
					}
					addresses.add(currentAddress);
					currentAddress = null;
					currentType = null;
					currentLongname = null;
					currentShortname = null;
					currentAdministrativeArea = null;
				}
				break;
			case XmlPullParser.TEXT:
				if (currentPath.equals("/GeocodeResponse/result/address_component/type")) {
					// The tests use currentType, which still holds the type read before this one,
					// together with the long and short names last read. So a type is acted on only
					// when another type text follows it: for types "locality" then "political",
					// the city is set while handling "political".
					if (ADM_AREA_LEVEL.equals(currentType)) {
						currentAdministrativeArea = currentLongname;
					}
					else
					if (currentAddress.getCity() == null  && "locality".equals(currentType)) {
						currentAddress.setCity(currentLongname);
					}
					else
						if ("country".equals(currentType)) {
							currentAddress.setCountryName(currentLongname);
							currentAddress.setCountryISO2(currentShortname);
						}
					currentType = xpp.getText();
				} else if (currentPath
						.equals("/GeocodeResponse/result/address_component/long_name")) {
					currentLongname = xpp.getText();
				} else if (currentPath.equals("/GeocodeResponse/result/address_component/short_name")) {
						currentShortname = xpp.getText();
				} else if (currentPath
						.equals("/GeocodeResponse/result/geometry/location/lat")) {
					// Coordinates are parsed as float, so a malformed number throws and the whole
					// search is reported as an error.
					currentAddress.setLatitude(Float.parseFloat(xpp.getText()));
				} else if (currentPath
						.equals("/GeocodeResponse/result/geometry/location/lng")) {
					currentAddress.setLongitude(Float.parseFloat(xpp.getText()));
				}

				break;
			}
			eventType = xpp.next();
		}
		parent.notifyEndProcess(addresses, false);
		} catch (Exception e) {
			e.printStackTrace();
			parent.notifyEndProcess(null, true);
		}
	}
	

}
