/*
 * Turns a position or a search text into lists of MeteoAddress delivered to an
 * OnAddressesFoundListener. For coordinates, searchAddresses tries the platform Geocoder first
 * and, on any exception, falls back to the Google geocoding XML service. That reply is parsed with
 * a pull parser that tracks the current element path as a slash-separated string. Text searches go
 * to the application's own proxy, whose JSON reply is read in a background AsyncTask. Both network
 * paths call the listener from onPostExecute on the UI thread, while the native Geocoder path
 * calls it on the caller's thread.
 */
package com.ixdalio.meteocommon.tools;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.ixdalio.android.analytics.Analytics;
import com.ixdalio.meteocommon.Config;
import com.ixdalio.meteocommon.R;
import com.ixdalio.meteocommon.dao.OptionDao;
import com.ixdalio.meteocommon.menu.SearchInterface;
import com.ixdalio.meteocommon.model.MeteoAddress;
import com.ixdalio.meteocommon.util.LoadingError;
import com.ixdalio.meteocommon.util.MeteoUtil;
import com.ixdalio.meteocommon.util.OnAddressesFoundListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AddressProvider  {


	private static final boolean LOG = false;

	public static final String ADM_AREA_LEVEL1 = "administrative_area_level_1";
	public static final String ADM_AREA_LEVEL2 = "administrative_area_level_2";
	/**
	 * Static and shared by every parse: the address component type whose long name becomes the
	 * administrative address; setSearchPublicArea changes it for all later searches.
	 */
	private static String ADM_AREA_LEVEL = ADM_AREA_LEVEL1;


	public static final void setSearchPublicArea(String area) { ADM_AREA_LEVEL = area; }

	
	/**
	 * Return a Google API HTTP Geocoder URL
	 */
	public static String getGoogleApiGeocoderUrl(String locale, double latitude, double longitude) {
		// Values are appended as given; Java prints doubles with a dot whatever the device locale,
		// so latlng reads like 10.5,20.25.
		String base = "https://maps.googleapis.com/maps/api/geocode/xml?language=";
		StringBuffer sb = new StringBuffer(base);
		sb.append(locale).append("&latlng=");
		sb.append(latitude).append(",").append(longitude).append("&sensor=false");
		return sb.toString();
	}

	/**
	 * 
	 * Create a connection from the given url.
	 * 
	 * @param address
	 * @return
	 */
	private static InputStream getConnection(String address) {
		InputStream is = null;
		URL url;
		try {
			url = new URL(address);
			URLConnection urlConn = url.openConnection();
			// Only the read timeout is set; failures are printed and turn into a null return,
			// which callers must check.
			urlConn.setReadTimeout(60 * 1000);

			is = urlConn.getInputStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return is;
	}


	/**
	 * Use Native Geocoder (fast)
	 */
	public static void searchAddressesWithGeocoder(Context context, String locale, double latitude, double longitude, OnAddressesFoundListener listener) throws IOException {
		
		Geocoder geoCoder = new Geocoder(context);
		// Asks for up to five matches; a null or empty answer is thrown as an IOException so that
		// searchAddresses falls back to the HTTP geocoder.
		List<Address> matches = geoCoder.getFromLocation(latitude, longitude, 5);
		
		if( matches == null || matches.size() == 0 ) {
			Analytics.getInstance(context).onEvent("geocoder-native-failed");
			throw new IOException("Geocoder is available but returned no address, lat=" + latitude + " lon=" + longitude);
		}

		int size = matches.size();
		LinkedList<MeteoAddress> addresses = new LinkedList<MeteoAddress>();
		
		// With a single match no address is kept, and the listener still receives an empty list
		// with the error flag false.
		if( size >= 2 ) {
			
			// use the second match only
			MeteoAddress a = MeteoAddress.fromGeocoderAddress(matches.get(1));
			if( a != null ) { addresses.add(a); }
		}
		
		if( addresses.size() == 0 ) {
			Analytics.getInstance(context).onEvent("geocoder-native-unresolved");
		} else {
			Analytics.getInstance(context).onEvent("geocoder-native-resolved");
		}
		
		listener.onAddressesFound(addresses, false);
	}

	/**
	 * Search address with the available geocoders
	 */
	public static void searchAddresses(Context context, double latitude, double longitude, OnAddressesFoundListener listener) {
		OptionDao dao = new OptionDao(context);
		String locale = dao.getLocale();
		
		try {
			searchAddressesWithGeocoder(context, locale, latitude, longitude, listener);
		} catch( Exception e ) {
			// Any exception, not only an IOException, switches to the HTTP geocoder with the same
			// locale.
			String url = getGoogleApiGeocoderUrl(locale, latitude, longitude);
			getMeteoAddressesForGoogleApiUrl(context, url, listener);
		}

	}
	
	
	/**
	 * Search addresses on the proxy
	 */
	public static void searchAddressOnProxy(final Context context, final SearchInterface.Search search, final OnAddressesFoundListener onAddressesFoundListener) {

		new AsyncTask<Integer, Integer, Integer>() {

			private List<MeteoAddress> addresses;
			private LoadingError error = null;
			
			@Override
			protected Integer doInBackground(Integer... params) {
				
				try {
					InputStreamReader result = MeteoUtil.getInputStreamReader(getProxySearchUrl(context, search.text, search.country));
					BufferedReader in = new BufferedReader(result);
					StringWriter out = new StringWriter();
					String line;
					// Lines are joined without separators, which the JSON parsing tolerates.
					while ((line = in.readLine()) != null) {
						out.write(line);
					}

					JSONTokener tokener = new JSONTokener(out.toString());
					// When the body starts with markup or other unquoted text, nextValue yields a
					// String rather than a JSONObject.
					Object value = tokener.nextValue();
					if( value.getClass() == String.class ) {
						if( value.toString().toLowerCase(Locale.US).startsWith("<html") ||
								value.toString().toLowerCase(Locale.US).startsWith("<?xml") ||
								value.toString().toLowerCase(Locale.US).startsWith("<!doctype") ) {
							Analytics.getInstance(context).onEvent("captiveportal");
						} else {
							// The first ten characters, with each non-alphanumeric turned into a
							// dot, name the analytics error: "Bad gateway" gives "Bad.gatewa".
							String errorStart = value.toString().substring(0, Math.min(10, value.toString().length())).replaceAll("[^a-zA-Z0-9]", ".");
							String eventName = "addressprovider-searchaddressonproxy-" + errorStart;
							Analytics.getInstance(context).onError(eventName);
						}
						// Every String body is reported as a captive portal error, whether or not
						// it looks like markup.
						error = new LoadingError(LoadingError.ErrorType.CAPTIVE_PORTAL, 
								context.getString(R.string.error_captive_portal));
						
					} else {
						JSONObject o = (JSONObject) value;

						out.close();
						in.close();

						String status = o.getString("status");

						// When status is not "ok", addresses stays null and the listener receives
						// null without an error flag.
						if( "ok".equals(status) ) {
							JSONArray jArray = o.getJSONArray("geonameids");

							addresses = new ArrayList<MeteoAddress>(); 
							for( int i=0; i<jArray.length(); i++ ) {
								JSONObject j = jArray.getJSONObject(i);
								MeteoAddress address = MeteoAddress.fromJSONObject(j);
								addresses.add(address);
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// The return value is unused; the results travel in the fields.
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				onAddressesFoundListener.onAddressesFound(addresses, error!=null);

				// -1 tells analytics the search failed or produced no list, which is distinct from
				// a search with zero results.
				int resultAmount = -1;
				if( error == null && addresses != null ) {
					resultAmount = addresses.size();
				}
				Analytics.getInstance(context).onEvent("search",search.text, resultAmount);

			}

		}.execute();

	}


	private static String getProxySearchUrl(Context context, String text, String country) {
		String lang = MeteoUtil.getLanguage(context);
		String params = MeteoUtil.getChecksumAppVersionLangParams(context, lang);

		StringBuilder builder = new StringBuilder();
		builder.append("cmd=search&city=");
		try {
			builder.append(text);
			if( country != null ) {
				builder.append("&country=");
				builder.append(country);
			}
			builder.append("&");
			builder.append(params);

			URI url;
			// The multi-argument URI constructors quote characters illegal in a query, such as
			// spaces in the city text, and toASCIIString also escapes non-ASCII ones; a
			// non-default port needs the constructor that takes host and port.
			if (Config.PROXY_PORT == 80) {
				url = new URI("http", Config.METEO_HOSTNAME,
						"/meteo", builder.toString(), null);
			} else {
				url = new URI("http", "", Config.METEO_HOSTNAME, Config.PROXY_PORT,
						"/meteo", builder.toString(), null);
			}
			return url.toASCIIString();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// Reached only after a URISyntaxException.
		return null;
	}


	/**
	 * Get a google api answer
	 */
	private static StringBuffer getStringBufferForGoogleApiUrl(String url) throws IOException {
		InputStream is = getConnection(url);

		// Turns the null from getConnection into an exception, so the HTTP geocoder flags an
		// error.
		if (is == null) { 
			throw new IOException("getStringBufferForGoogleApiUrl: Unable to get a connection (url=" + url  + ")");
		} 
		BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));

		StringBuffer sb = new StringBuffer();
		String line;
		while ((line = in.readLine()) != null) {
			sb.append(line).append("\n");
		}

		in.close();
		is.close();
		return sb;
	}


	/**
	 * Together with goUp, keeps the open elements as a path: starting from "", entering
	 * GeocodeResponse and then result gives "/GeocodeResponse/result", and closing result returns
	 * to "/GeocodeResponse".
	 */
	private static String goDown(String path, String branch) {
		return path + "/" + branch;
	}

	private static String goUp(String path) {
		int i = path.lastIndexOf("/");
		return path.substring(0, i );
	}


	/**
	 * Search addresses using Google API geocoder
	 */
	public static void getMeteoAddressesForGoogleApiUrl(Context context, String url, OnAddressesFoundListener parent) {

		 new AsyncTask<Integer, Integer, Integer>() {
			private LinkedList<MeteoAddress> addresses = new LinkedList<MeteoAddress>();
			private boolean error = false;

			@Override
			protected Integer doInBackground(Integer... params) {
				try {
					StringBuffer sb = getStringBufferForGoogleApiUrl(url);

					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser parser = factory.newPullParser();
					parser.setInput( new StringReader(sb.toString()) );

					String path = "";

					MeteoAddress address = null;
					String address_cType = null;
					String address_longName = null;
					String adminAddress = null;
					String address_shortName = null;

					int eventType = parser.getEventType();
					while ( eventType != XmlPullParser.END_DOCUMENT ) {
						switch( eventType ) {
						case XmlPullParser.START_TAG:
							path = goDown( path, parser.getName() );
							// Each result element starts a fresh address, which the branches below
							// fill while inside it.
							if( path.equals("/GeocodeResponse/result") ){
								address = new MeteoAddress();
							}
							break;

						case XmlPullParser.TEXT:
							// A type is classified against the type read just before it, using the
							// long and short names last seen. For a component listing locality
							// then political, the city is set when political arrives, so a
							// component is matched by its first type only if a second type element
							// follows it.
							if( path.equals("/GeocodeResponse/result/address_component/type") ) {
								if( ADM_AREA_LEVEL.equals(address_cType) ) {
									adminAddress = address_longName;

								} else if( address.getCity() == null && "locality".equals(address_cType) ) {
									// Only the first locality component sets the city.
									address.setCity(address_longName);

								} else if ( "country".equals(address_cType) ) {
									address.setCountryISO2(address_shortName);
								}
								address_cType = parser.getText();

							} else if( path.equals("/GeocodeResponse/result/address_component/long_name") ) {
								address_longName = parser.getText();
								
							} else if( path.equals("/GeocodeResponse/result/address_component/short_name") ) {
								address_shortName = parser.getText();

							} else if( path.equals("/GeocodeResponse/result/geometry/location/lat") ) {
								address.setLatitude(Float.parseFloat(parser.getText()));

							} else if( path.equals("/GeocodeResponse/result/geometry/location/lng") ) {
								address.setLongitude(Float.parseFloat(parser.getText()));

							}

							break;

						case XmlPullParser.END_TAG:
							path = goUp( path );
							
							// After goUp, this path means a result element has just closed; the
							// collected values are resolved into the address, and then every
							// collected value is cleared so that nothing leaks into the next
							// result.
							if( address != null && path.equals("/GeocodeResponse") ) {
								
								// Without a locality, the administrative area stands in as city;
								// it is kept separately only when it names something other than
								// the city.
								if( address.getCity() == null ) {
									address.setCity(adminAddress);
									
								} else if( adminAddress != null && ! adminAddress.equals(address.getCity()) ){
									address.setAdministrativeAddress(adminAddress);
									
								}
								
								// Results that yield no city at all are dropped.
								if( address.getCity() != null ) {
									addresses.add(address);
								}
								
								// reset
								address = null;
								address_cType = null;
								address_longName = null;
								adminAddress = null;
								address_shortName = null;
							}
							break;
						} // switch

						eventType = parser.next();
					} //while eventType
					
					
					// An empty list is not treated as an error; the listener gets it with the
					// error flag false.
					if( addresses.size() == 0 ) {
						Log.e("IDMOBILE", "AddressProvider.getMeteoAddressesForGoogleApiUrl: no result, maybe over-quota");
						Analytics.getInstance(context).onEvent("geocoder-http-unresolved");
					} else {
						Analytics.getInstance(context).onEvent("geocoder-http-resolved");
					}

				} catch (Exception e) {
					Log.e("IDMOBILE", "AddressProvider.getMeteoAddressesForGoogleApiUrl: Exception during http geocoding", e);
					Analytics.getInstance(context).onEvent("geocoder-http-failed");
					// Addresses collected before the exception are still delivered, with the error
					// flag set.
					error = true;
				}

				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				parent.onAddressesFound(addresses, error);
			}

		}.execute();

	}




}
