/*
 * Describes a body of water, typed as lake, pool, river or sea, with a distance, a unit and a list
 * of temperature measurements, and converts it from and to org.json objects. fromJSON reads the
 * top-level keys leniently with opt calls and builds each nested Measurement, keeping only those
 * that parse. getJSON writes everything back and hands each measurement to its own getJSON.
 * getMainMeasurement picks the measurement with the latest date, and
 * Measurement.getTemperatureWithUnit formats its temperature, converting from Celsius when
 * Fahrenheit is requested.
 */
package com.ixdalio.meteocommon.model;

import com.ixdalio.android.util.JSONUtil;
import com.ixdalio.meteocommon.util.UnitUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Water {

    public static final long EXPIRATION_MILLISEC = 3600 * 1000; // 1 hour

    /**
     * Values expected in the type field; the pool type is stored as "bath".
     */
    public static final String TYPE_LAKE = "lake";
    public static final String TYPE_POOL = "bath";
    public static final String TYPE_RIVER = "river";
    public static final String TYPE_SEA = "sea";

    private String water;
    private String mexsid;
    private int distance;
    private String distanceUnit;
    private String name;
    private String description;
    private String type;
    private List<Measurement> measurements;

    /**
     * The opt calls default missing keys to "" or 0. Only a measurements element that is not a
     * JSON object throws here, and that makes the whole result null.
     */
    public static Water fromJSON(JSONObject json) {
        try {
            Water water = new Water();
            water.water = json.optString("water");
            water.mexsid = json.optString("mexsid");
            water.distance = json.optInt("distance");
            water.distanceUnit = json.optString("distance_unit");
            water.name = json.optString("name");
            water.description =json.optString("description");
            water.type = json.optString("type");

            // The list is created even without a measurements key, so after fromJSON it is empty
            // rather than null.
            water.measurements = new ArrayList<Measurement>();
            JSONArray jsonMeasurements = json.optJSONArray("measurements");
            if(jsonMeasurements != null) {
            	for(int i=0 ; i<jsonMeasurements.length() ; i++) {
            		JSONObject jsonMeasurement = jsonMeasurements.getJSONObject(i);
            		// Measurement.fromJSON returns null for an entry missing a required key, and
            		// that entry is left out.
            		Measurement measurement = Measurement.fromJSON(jsonMeasurement);
            		if(measurement != null)
            			water.measurements.add(measurement);
            	}
            }
            return water;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * @return Water json
     * @throws JSONException
     */
    public JSONObject getJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("water", water);
        json.put("mexsid", mexsid);
        json.put("distance", distance);
        json.put("distance_unit", distanceUnit);
        json.put("description", description);
        json.put("name", name);
        json.put("type", type);
        
        // The null check covers instances whose list was never set. Each measurement's own getJSON
        // formats its date, so each one needs a date.
        if(measurements != null) {
            JSONArray jsonMeasurements = new JSONArray();
            for(int i=0 ; i<measurements.size() ; i++) {
            	Measurement measurement = measurements.get(i);
            	JSONObject jsonMeasurement = measurement.getJSON();
            	jsonMeasurements.put(jsonMeasurement);
            }
        	json.put("measurements", jsonMeasurements);
        }

        return json;
    }
    
    /**
     * Scans once, keeping the index of the latest date. A later entry wins only if strictly after,
     * so ties keep the first: dates day 1, day 3, day 3 pick index 1. An empty list leaves winner
     * at -1 and returns null. The list must be non-null and every date set, since after() is
     * called on each.
     */
    public Measurement getMainMeasurement() {
    	Measurement measurement = null;
    	Date mostRecentDate = null;
    	int i = -1;
    	int winner = -1;
    	for(Measurement tmp : measurements) {
    		i++;
    		Date tmpDate = tmp.date;
    		if(mostRecentDate == null || tmpDate.after(mostRecentDate)) {
        		winner = i;
        		mostRecentDate = tmpDate;
    		}
    	}
    	if(winner == -1) {
    		measurement = null;
    	}
    	else {
    		measurement = measurements.get(winner);
    	}
    	return measurement;
    }

    public int getDistance() {
        return distance;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Water [");
        if (name != null) {
            sb.append("name=").append(name).append(", ");
        }
        sb.append("distance=").append(distance).append(", ");
        if (measurements != null) {
            sb.append(measurements.size()).append(" measurements");
        }
        sb.append("]");
        return sb.toString();
    }

    public static class Measurement {

        private int temperature;
        private String temperatureUnitString;
        private String source;
        private Date date;
        private String type;

        /**
         * temperature, temperature_unit and type are required; a missing one throws JSONException,
         * which is caught to return null. source is optional and defaults to an empty string.
         */
        public static Measurement fromJSON(JSONObject json) {
            try {
                Measurement measurement = new Measurement();
                measurement.temperature = json.getInt("temperature");
                measurement.temperatureUnitString = json.getString("temperature_unit");
                measurement.source = json.optString("source");
                measurement.date = JSONUtil.getMysqlDate(json, "datetime");
                measurement.type = json.getString("type");
                
                return measurement;
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * @return Water measurement json
         * @throws JSONException
         */
        public JSONObject getJSON() throws JSONException {
            JSONObject json = new JSONObject();

            json.put("temperature", temperature);
            json.put("temperature_unit", temperatureUnitString);
            json.put("source", source);
            // Written as a date only, so the time of day is not kept, and the date must be
            // non-null for format.
            json.put("datetime", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date));
            json.put("type", type);

            return json;
        }

        public String getTemperatureUnitString() {
            return temperatureUnitString;
        }

        public int getTemperature() {
            return temperature;
        }

        /**
         * Converts only when the stored unit is exactly "°C" and unit 1 is requested, returning
         * the converted value followed by the unit text from UnitUtil. A value of 18 with "°C" and
         * unit 0 gives "18°C". Any other stored unit is returned unchanged, whatever unit is asked
         * for.
         */
        public String getTemperatureWithUnit(int unit) {
            if ("°C".equals(temperatureUnitString)) {
                if (unit == 1) { // 1 is fahrenheit
                    return UnitUtil.celciusToFahrenheit(String.valueOf(temperature))
                            + UnitUtil.getTemperatureUnitString(unit, 1);
                }
            }
            return getTemperature() + getTemperatureUnitString();
        }
    }

}
