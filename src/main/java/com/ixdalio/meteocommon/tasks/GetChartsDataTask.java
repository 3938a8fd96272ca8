/*
 * Downloads the forecast for one place, rebuilds its stored day charts and reports the outcome to
 * a TaskListener. doInBackground streams the JSON reply with a JsonReader and wipes the stored
 * charts through ChartDao once a forecast array is present. It then groups the hourly entries into
 * six charts per calendar day, saving each day's set when the next day begins and the last set
 * after the array ends. The success flag it sets is read later, on the UI thread, by
 * onProgressUpdate, which publishProgress triggers once parsing is over.
 */
package com.ixdalio.meteocommon.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.ixdalio.android.TaskListener;
import com.ixdalio.meteocommon.Config;
import com.ixdalio.meteocommon.dao.ChartDao;
import com.ixdalio.meteocommon.model.Chart;
import com.ixdalio.meteocommon.model.MeteoAddress;
import com.ixdalio.meteocommon.util.MeteoUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 
 * Get charts of the day
 *
 */
public class GetChartsDataTask extends AsyncTask {

	private static final boolean LOG = false;

	private Context context;
	private boolean success = false;
	/**
	 * Place identifier taken from the address at construction; it selects the forecast to request
	 * and keys every saved chart.
	 */
	private String geonameid;
	private ChartDao dao;
	private TaskListener listener;

	public GetChartsDataTask(Context context, MeteoAddress address, TaskListener listener) {
		this.context = context;
		this.geonameid = address.getGeonameid();
		this.listener = listener;
		dao = new ChartDao(context);
	}

	private void saveChart(Chart c) {
		dao.saveChart(geonameid, c);
	}

	private void deleteCharts() {
		dao.deleteCharts();
	}


	@Override
	protected Object doInBackground(Object...params) {
		// A task cancelled before it starts makes no request and publishes nothing, so the
		// listener hears of it only through onCancelled.
		if( isCancelled() ) { return null; }
		
		String chartsParams = MeteoUtil.getChartsParams(context, geonameid, 1);
		try {

			InputStreamReader result = MeteoUtil.getInputStreamReader(context, chartsParams, Config.SECURE_REQUESTS);

			JsonReader reader = new JsonReader(result);

			// The response must be a single JSON object; every top-level member is consumed by
			// name, and any other member or null value is skipped.
			reader.beginObject();
			while( reader.hasNext() ) {
				String name = reader.nextName();
				JsonToken peek = reader.peek();
				boolean isNull = ( peek == JsonToken.NULL );

				if( name.equals("success") ) {
					reader.nextBoolean();

				} else if( name.equals("status") ) {
					reader.nextString();

				} else if( name.equals("weatherforecasts") && !isNull ) {
					reader.beginArray();

					// Locale.US keeps the date pattern independent of the device language.
					Locale locale = Locale.US;
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",locale);

					// Stored charts are removed only once a forecast array is actually present, so
					// an error reply leaves the previous data in place.
					deleteCharts();

					int hour = -1;
					// Day numbers run from 1 to 31, so -2 makes sure the first entry opens a new
					// set of charts.
					int previousDay = -2;

					Chart temperature = null;
					Chart temperatureHigh = null;
					Chart sunshine = null;
					Chart rain = null;
					Chart wind = null;
					Chart gust = null;

					while( reader.hasNext() ) {
						reader.beginObject();

						Integer temperatureLow = null; // toujours une valeur non nulle
						Integer temperatureH = null;
						Integer windForce = null;
						Integer gustSpeed = null;
						Integer sunshineDuration = null;
						Integer rainValue = null; // peut etre null

						while( reader.hasNext() ) {
							String fieldName = reader.nextName();

							if( fieldName.equals("endDate") ) {
								String date = reader.nextString();
								// shift the end date back by one hour
								long t = formatter.parse(date).getTime() - 3600000L;
								Date thisDate = new Date(t);

								// After the one-hour shift, an end time of 00:00:00 yields hour 23
								// of the previous day, so a day's final interval is stored with
								// that day; hour keeps its value for the setValue calls made after
								// the entry ends.
								hour = thisDate.getHours();

								int day = thisDate.getDate();

								// Only the day of month is compared, so entries must arrive in
								// time order for one day's values to land in one set of charts.
								if( day != previousDay ) {
									// enregistrer les courbes du jour precedent
									if( temperature != null ) { saveChart(temperature); }
									if( temperatureHigh != null ) { saveChart(temperatureHigh); }
									if( sunshine != null ) { saveChart(sunshine); }
									if( rain != null ) { saveChart(rain); }
									if( wind != null ) { saveChart(wind); }
									if( gust != null ) { saveChart(gust); }

									// initialiser les nouvelles courbes selon le type
									temperature = new Chart(0, thisDate, 0);
									temperatureHigh = new Chart(0, thisDate, 1);
									sunshine = new Chart(1, thisDate, 2);
									rain = new Chart(2, thisDate, 2);
									wind = new Chart(4, thisDate, 2);
									gust = new Chart(4, thisDate, 1);

									previousDay = day;
								}
	
							} else if ( fieldName.equals("gust") ) { // Vitesse de la rafale
								gustSpeed = reader.nextInt();

							} else if ( fieldName.equals("tempMax") ) { // Temperature max
								temperatureH = reader.nextInt();

							} else if ( fieldName.equals("windForce") ) { // Force du vent
								windForce = reader.nextInt();

							} else if ( fieldName.equals("sun") ) { // Temps d'ensoleillement
								sunshineDuration = reader.nextInt();

							} else if ( fieldName.equals("tempMin") ) { // Temperature min
								temperatureLow = reader.nextInt();

							}  else if ( fieldName.equals("rain") ) {
								rainValue = reader.nextInt();

							} else {
								// Unknown fields are skipped, so extra members in an entry do not
								// break the parse.
								reader.skipValue();

							}

						} // endObject

						// save all data in finished charts
						temperature.setValue(hour, temperatureLow.intValue());
						temperatureHigh.setValue(hour, temperatureH.intValue());
						wind.setValue(hour, windForce.intValue());
						gust.setValue(hour, gustSpeed.intValue());
						sunshine.setValue(hour, sunshineDuration.intValue());
						// Rain is the only value read here with a null check; a missing rain value
						// is stored as 0.
						rain.setValue(hour, (rainValue==null)?0:rainValue.intValue());

						reader.endObject();
					} // endArray

					// save latest unfinished charts
					if( temperature != null ) { saveChart(temperature); }
					if( temperatureHigh != null ) { saveChart(temperatureHigh); }
					if( sunshine != null ) { saveChart(sunshine); }
					if( rain != null ) { saveChart(rain); }
					if( wind != null ) { saveChart(wind); }
					if( gust != null ) { saveChart(gust); }

					reader.endArray();

					// Success is set only after the whole array has been read; an exception before
					// this point leaves it false.
					success = true;

				} else if ( name.equals("error") && !isNull ) {
					String error = reader.nextString();
					Log.e("IDMOBILE","GetChartDataTask.doInBackground: error=" + error);

				} else {
					// Null forecast or error values and unknown members are skipped to keep the
					// reader aligned with the next name.
					reader.skipValue();
				}
			} // endObject
			reader.endObject();

			reader.close();

		} catch (IOException e) {
			e.printStackTrace();
			Log.e("IDMOBILE","GetChartDataTask.IOException", e);

		} catch (ParseException e) {
			e.printStackTrace();
			Log.e("IDMOBILE","GetChartDataTask.ParseException", e);

		}

		// The result is reported through onProgressUpdate on the UI thread even after a caught
		// exception, in which case success is still false.
		publishProgress();
		return null;
	}


	@Override
	protected void onCancelled() {
		listener.onCancelled();
	}

	@Override
	protected void onProgressUpdate(Object... progress) {
		// A cancellation between the background work and this call suppresses both the success and
		// the failure callback.
		if( !isCancelled() ) {
			if( success ) {
				listener.onSucceed(null);
			} else {
				listener.onFailed(0);
			}
		}
	}

}
