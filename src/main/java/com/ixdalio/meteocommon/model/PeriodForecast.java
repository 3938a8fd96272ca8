/*
 * Holds one forecast slot of a day, indexed by period, as nullable Integer readings plus a
 * day-only date and a full datetime. The JSON constructor and getJson carry the values in and out.
 * The String getters turn readings into display text, reading the user's unit choice from a new
 * OptionDao on each call and giving "-" for a missing value. normalize and setDatetime(Date) keep
 * date, datetime and period consistent, so call one of them after changing any of those three.
 */
package com.ixdalio.meteocommon.model;

import android.content.Context;
import android.util.Log;

import com.ixdalio.android.util.JSONUtil;
import com.ixdalio.meteocommon.R;
import com.ixdalio.meteocommon.dao.OptionDao;
import com.ixdalio.meteocommon.util.MeteoUtil;
import com.ixdalio.meteocommon.util.UnitUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PeriodForecast {

	/**
	 * Period indices stored in period: parsePeriod produces them, getPeriodText and
	 * getPeriodLimitsText map them to resources, and normalize with a frequency of 6 hours
	 * produces exactly 0 to 3.
	 */
	public static final int NIGHT = 0;
    public static final int MORNING = 1;
    public static final int AFTERNOON = 2;
    public static final int EVENING = 3;
	
	private static final boolean LOG = false;

	private Integer symbol;
	/**
	 * Full timestamp of the slot, while date holds the same day cut to midnight.
	 */
	private Date datetime;
	private Date date;
	/**
	 * Index of the slot within the day; getPeriodText and getPeriodLimitsText accept only 0 to 3.
	 */
	private Integer period;

	/**
	 * Shown on a ten-point scale by getSunProbabilityString, which divides it by 10.
	 */
	private Integer sunProbability;
	private Integer rainProbability;

	private Integer pressure;
	private Integer humidity;
	private Integer accuracy;
	private Integer sunshine;
	private Integer precipitation;

	private Integer windDir;
	private Integer windForce;
	private Integer gustForce;

	private Integer zeroLimit;
	private Integer fogLimit;
	private Integer snowLimit;
	
	private Integer tempAvg;
	private Integer tempMin;
	private Integer tempMax;
	private Integer tempWind;
	
	public PeriodForecast() {
	}

    /**
     * optInt yields 0 for an absent or non-numeric key, so every Integer field built here is
     * non-null and missing readings arrive as 0. The display getters for humidity, pressure and
     * elevations treat 0 as missing. symbol is stored as read, without the mapping that setSymbol
     * applies.
     */
    public PeriodForecast(JSONObject json) {
        accuracy = json.optInt("accuracy");
        date = JSONUtil.optMysqlDate(json, "date");
        datetime = JSONUtil.optMysqlDatetime(json, "datetime");
        symbol = json.optInt("symbol");
        windDir = json.optInt("windDir");
        windForce = json.optInt("windForce");
        gustForce = json.optInt("gustForce");
        tempAvg = json.optInt("tempAvg");
        tempMin = json.optInt("tempMin");
        tempMax = json.optInt("tempMax");
        tempWind = json.optInt("tempWind");
        sunProbability = json.optInt("sunProbability");
        rainProbability = json.optInt("rainProbability");
        zeroLimit = json.optInt("zeroLimit");
        snowLimit = json.optInt("snowLimit");
        fogLimit = json.optInt("fogLimit");
        period = json.optInt("period");
        humidity = json.optInt("humidity");
        pressure = json.optInt("pressure");
        sunshine = json.optInt("sunshine");
        precipitation = json.optInt("precipitation");
    }

    public Integer getSunshine() {
		return sunshine;
	}

	public void setSunshine(Integer sunshine) {
		this.sunshine = sunshine;
	}

	public Integer getPrecipitation() {
		return precipitation;
	}

	public void setPrecipitation(Integer precipitation) {
		this.precipitation = precipitation;
	}

	public void setHumidity(Integer humidity) {
		this.humidity = humidity;
	}
	
	public void setPressure(Integer pressure) {
		this.pressure = pressure;
	}

	public String getHumidityString() {
		// A humidity of 0 counts as no reading, the same as null.
		if (humidity == null || humidity == 0) {
			return "-";
		} else {
			return getPercent(humidity);		
		}
	}
	
	public String getPressureString(Context context) {
		if (pressure == null || pressure == 0) {
			return "-";
		} else {
			// The unit preference is read again on every call, so a changed setting shows at once.
			OptionDao optionDao = new OptionDao(context);
			int pressureUnit = optionDao.getPressureUnit();
			// 0 = hPa
			if (pressureUnit == 0) {
				return pressure + " hPa";
			} else {
				return UnitUtil.pascalToMMHG(pressure) + " MMHG";
			}
		}
	}

	/**
	 * Precision des previsions.
	 * Prend comme valeurs de 0 a 5.
	 * Multiple de 20% 0->0%   1->20%   2->40%  3->60%  4->80%  5->100%
	 */
	public Integer getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(Integer accuracy) {
		this.accuracy = accuracy;
	}
	
	/**
	 * accuracy is unboxed to int here, so it must be non-null; for example 3 gives "60 %".
	 */
	public String getAccuracyString() {
		return getPercentForAccuracy(accuracy);
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
	
	public void setDate(String date) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		this.date = sdf.parse(date);	
	}

	public Date getDatetime() {
		return datetime;
	}

	public void setDatetime(Date datetime) {
		this.datetime = datetime;
		
		// Formats the full stamp and then parses it with the date-only pattern; parse stops after
		// the day and ignores the rest, so "2024-03-05 14:00:00" becomes midnight of 2024-03-05 in
		// the default time zone. A null datetime fails in format before any field but datetime is
		// changed.
		final String dateMysql = 
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(datetime);
		try {
			this.date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateMysql);
		} catch (ParseException e) {
			Log.e("IDMOBILE", "PeriodForecast.setDatetime: " +
					"ParseException parsing date, dateMysql=" + dateMysql);
		}
	}
	
	/**
	 * Parses a full timestamp such as "2024-03-05 14:00:00", the form getJSON writes; date is left
	 * as it was.
	 */
	public void setDatetime(String datetime) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		this.datetime = sdf.parse(datetime);		
	}

	public Integer getSymbol() {
		return symbol;
	}

	public void setSymbol(Integer symbol) {
		// The stored value is whatever MeteoUtil.getActualMeteoCode returns for the given code,
		// not necessarily the code passed in.
		this.symbol = MeteoUtil.getActualMeteoCode(symbol);
	}
	
	public String getWindCardinalString(Context context) {
		if (windDir == null) {
			return "-";
		}
		// Eight 45-degree sectors, with north wrapping round 0: 338 and above, and 22 and below
		// including negatives, are north, while 337 is still north-west. For example 90 falls in
		// east.
		if (windDir > 337 || windDir <= 22.5) {
			return context.getString(R.string.nord);
		} else if (windDir > 22.5 && windDir <= 67.5) {
			return context.getString(R.string.nordest);
		}else if (windDir > 67.5 && windDir <= 112.5) {
			return context.getString(R.string.est);
		} else if (windDir > 112.5 && windDir <= 157.5) {
			return context.getString(R.string.sudest);
		} else if (windDir > 157.5 && windDir <= 202.5) {
			return context.getString(R.string.sud);
		} else if (windDir > 202.5 && windDir <= 247.5) {
			return context.getString(R.string.sudouest);
		} else if (windDir > 247.5 && windDir <= 292.5) {
			return context.getString(R.string.ouest);
		} else if (windDir > 292.5 && windDir <= 337) {
			return context.getString(R.string.nordouest);
		}
		return "-";
	}


	public String getWindDirectionString(Context context) {
		if (windDir == null) {
			return "-";
		}
		// Same sectors as getWindCardinalString, but mapped to the _text string resources.
		if (windDir > 337 || windDir <= 22.5) {
			return context.getString(R.string.nord_text);
		} else if (windDir > 22.5 && windDir <= 67.5) {
			return context.getString(R.string.nordest_text);
		}else if (windDir > 67.5 && windDir <= 112.5) {
			return context.getString(R.string.est_text);
		} else if (windDir > 112.5 && windDir <= 157.5) {
			return context.getString(R.string.sudest_text);
		} else if (windDir > 157.5 && windDir <= 202.5) {
			return context.getString(R.string.sud_text);
		} else if (windDir > 202.5 && windDir <= 247.5) {
			return context.getString(R.string.sudouest_text);
		} else if (windDir > 247.5 && windDir <= 292.5) {
			return context.getString(R.string.ouest_text);
		} else if (windDir > 292.5 && windDir <= 337) {
			return context.getString(R.string.nordouest_text);
		}
		return "-";
	}

	public Integer getWindDir() {
		return windDir;
	}

	public void setWindDir(Integer windDir) {
		this.windDir = windDir;
	}

	public Integer getWindForce() {
		return windForce;
	}
	
	public String getGustForceString(Context context) {
		OptionDao optionDao = new OptionDao(context);
		int windForceUnit = optionDao.getSpeedUnit();
		// A null gustForce is shown as the missing-value "-".
		return getSpeedWithUnits(context, gustForce == null ? "-" : String.valueOf(gustForce), windForceUnit);
	}
	
	public String getWindForceString(Context context) {
		OptionDao optionDao = new OptionDao(context);
		int windForceUnit = optionDao.getSpeedUnit();
		// Unlike the gust variant, a null windForce is passed on through String.valueOf as the
		// text "null".
		return getSpeedWithUnits(context, String.valueOf(windForce), windForceUnit);
	}

	// unit: 0 = km/h, 1 = mph, 2 = m/s, 3 = kts, 4 = Beaufort
	public String getSpeedWithoutUnits(Context context, String speed, int unit) {
		// speed is taken as km/h text; "-" passes through unchanged, and an unknown unit code also
		// gives "-".
		if (speed.equals("-")) {
			return speed;
		}
		switch(unit) {
		case 0:
			return speed;
		case 2:
			return UnitUtil.kmhToMs(speed);
		case 3:
			return UnitUtil.kmhToKts(speed);
		case 4:
			return UnitUtil.kmhToBft(speed);
		case 1:
			return UnitUtil.kmhToMph(speed);
		default:
			return "-";
		}
	}
	
	/**
	 * Same unit codes as getSpeedWithoutUnits, with a space and the localized abbreviation
	 * appended, so "20" in unit 0 gives "20 " plus the km/h abbreviation.
	 */
	public String getSpeedWithUnits(Context context, String speed, int unit) {
		if (speed.equals("-")) {
			return speed;
		}
		switch(unit) {
		case 0:
			return new StringBuilder(speed).append(" ").append(context.getString(R.string.unit_abbreviation_kmh)).toString();
		case 2:
			return new StringBuilder(UnitUtil.kmhToMs(speed)).append(" ").append(context.getString(R.string.unit_abbreviation_ms)).toString();
		case 3:
			return new StringBuilder(UnitUtil.kmhToKts(speed)).append(" ").append(context.getString(R.string.unit_abbreviation_kts)).toString();
		case 4:
			return new StringBuilder(UnitUtil.kmhToBft(speed)).append(" ").append(context.getString(R.string.unit_abbreviation_bft)).toString();
		case 1:
			return new StringBuilder(UnitUtil.kmhToMph(speed)).append(" ").append(context.getString(R.string.unit_abbreviation_mph)).toString();
		default:
			return "-";
		}
		
	}

	public void setWindForce(Integer windForce) {
		this.windForce = windForce;
	}

	public Integer getGustForce() {
		return gustForce;
	}

	public void setGustForce(Integer gustForce) {
		this.gustForce = gustForce;
	}

	public Integer getTempAvg() {
		return tempAvg;
	}

	public void setTempAvg(Integer tempAvg) {
		this.tempAvg = tempAvg;
	}
	

	public Integer getTempMin() {
		return tempMin;
	}

	public void setTempMin(Integer tempMin) {
		this.tempMin = tempMin;
	}

	public Integer getTempMax() {
		return tempMax;
	}

	public void setTempMax(Integer tempMax) {
		this.tempMax = tempMax;
	}

	public Integer getTempWind() {
		return tempWind;
	}

	public void setTempWind(Integer tempWind) {
		this.tempWind = tempWind;
	}

	public Integer getSunProbability() {
		return sunProbability;
	}
	
	public String getSunProbabilityString() {
		if (sunProbability == null) {
			return "-";
		}
		
		// Integer division drops the remainder: 75 gives "7/10" and 9 gives "0/10".
		return getFraction(sunProbability);
	}
	
	public String getRainProbabilityString() {
		// rainProbability is unboxed, so it must be non-null.
		return getPercent(rainProbability);
	}

	/**
	 * Prend comme valeurs de 0 a 5.
	 * Multiple de 20% 0->0%   1->20%   2->40%  3->60%  4->80%  5->100%
	 */
	private String getPercentForAccuracy(int accuracy) {
		return getPercent(accuracy * 20);
	}
	
	private String getPercent(int value) {
		return String.valueOf(value) + " %";
	}
	
	private String getFraction(int value) {
		return String.valueOf(value / 10) +"/10";
	}

	public void setSunProbability(Integer sunProbability) {
		this.sunProbability = sunProbability;
	}

	public Integer getRainProbability() {
		return rainProbability;
	}

	public void setRainProbability(Integer rainProbability) {
		this.rainProbability = rainProbability;
	}

	public Integer getZeroLimit() {
		return zeroLimit;
	}

	public void setZeroLimit(Integer zeroLimit) {
		this.zeroLimit = zeroLimit;
	}

	public Integer getSnowLimit() {
		return snowLimit;
	}

	public void setSnowLimit(Integer snowLimit) {
		this.snowLimit = snowLimit;
	}

	public Integer getFogLimit() {
		return fogLimit;
	}

	public void setFogLimit(Integer fogLimit) {
		this.fogLimit = fogLimit;
	}

	public Integer getPeriod() {
		return period;
	}

	public Integer getPeriodText() {
	    // Returns a string resource id; a period outside 0 to 3 throws IllegalStateException, and
	    // a null period fails on unboxing.
	    switch(period) {
        case MORNING:
            return R.string.morning;
        case AFTERNOON:
            return R.string.afternoon;
        case EVENING:
            return R.string.evening;
        case NIGHT:
            return R.string.night;
        default:
            throw new IllegalStateException("Unknown period " + period);
        }
	}

    public Integer getPeriodLimitsText() {
        // Same period rules as getPeriodText, but mapped to the period_ resources.
        switch(period) {
        case MORNING:
            return R.string.period_morning;
        case AFTERNOON:
            return R.string.period_afternoon;
        case EVENING:
            return R.string.period_evening;
        case NIGHT:
            return R.string.period_night;
        default:
            throw new IllegalStateException("Unknown period " + period);
        }
    }

	public void setPeriod(Integer period) {
		this.period = period;
	}
	
	public static int parsePeriod(String period) {
		// Only the exact lowercase names match; null, empty or any other text gives -1.
		if (period == null || "".equals(period)) {
			return -1;
		} else if ("night".equals(period)) {
			return NIGHT;
		} else if ("morning".equals(period)) {
			return MORNING;
		} else if ("afternoon".equals(period)) {
			return AFTERNOON;
		} else if ("evening".equals(period)) {
			return EVENING;
		}
		return -1;
	}
	
	public void setPeriod(String period) throws ParseException {
		int result = parsePeriod(period);
		// An unrecognised name leaves the current period unchanged instead of storing -1.
		if (result >= 0) {
			this.setPeriod(result);
		}
	}
	
	public JSONObject getJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("accuracy", accuracy);
		// date and datetime must both be set, because format does not accept null.
		json.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date));
		json.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(datetime));
		// With org.json, putting a null value removes the key, so a null field is left out here
		// and the constructor reads it back as 0.
		json.put("period", period);
		json.put("symbol", symbol);
		json.put("windDir", windDir);
		json.put("windForce", windForce);
		json.put("gustForce", gustForce);
		json.put("tempAvg", tempAvg);
		json.put("tempMin", tempMin);
		json.put("tempMax", tempMax);
		json.put("tempWind", tempWind);
		json.put("sunProbability", sunProbability);
		json.put("rainProbability", rainProbability);
		json.put("zeroLimit", zeroLimit);
		json.put("snowLimit", snowLimit);
		json.put("fogLimit", fogLimit);
		json.put("humidity", humidity);
		json.put("pressure", pressure);
		json.put("sunshine", sunshine);
		json.put("precipitation", precipitation);
		return json;
	}

	public Object getObjectFromJson(JSONObject json) {
		// Builds a new instance from json; the state of this object plays no part.
		return new PeriodForecast(json);
	}

	public static String getTemperatureString(Integer temp, int unit) {
		if (temp == null) return "-";
		// Unit 0 shows the stored value unchanged; any other unit code converts it with
		// celciusToFahrenheit before appending the unit text.
		if (unit == 0) return temp + UnitUtil.getTemperatureUnitString(unit, 0);
		else return UnitUtil.celciusToFahrenheit(String.valueOf(temp)) + UnitUtil.getTemperatureUnitString(unit, 0);
	}

	public String getPrecipitationString(Context context) {
		if (precipitation == null) {
			return "-";
		}
		// Always shown in millimetres whatever the unit settings, for example 3 gives "3 mm".
		return precipitation + " " + "mm";
	}
	
	public String getElevationString(Context context, Integer elevation) {
		// Zero and negative heights count as no value, the same as null.
		if (elevation == null || elevation <= 0) return "-";
		OptionDao optionDao = new OptionDao(context);
		int elevationUnit = optionDao.getElevationUnit();
		// 0 = meters, 1 = feet, 2 = miles
		if (elevationUnit == 0) {
			// Unit codes are 0 for meters, 1 for feet and 2 for miles; any other code gives "-".
			return context.getString(R.string.unit_x_m, elevation);
		} else if (elevationUnit == 1) {
			return context.getString(R.string.unit_x_ft, UnitUtil.mToFeet(elevation));
		} else if (elevationUnit == 2) {
			return context.getString(R.string.unit_x_mi, UnitUtil.mToMiles(elevation));
		} else {
			return "-";
		}
	}

	public String getTempWindString(int unit) {
		return getTemperatureString(getTempWind(), unit);
	}

	public String getTempMinString(int unit) {
		return getTemperatureString(getTempMin(), unit);
	}

	public String getTempAvgString(int unit) {
		return getTemperatureString(getTempAvg(), unit);
	}

	public String getTempMaxString(int unit) {
		return getTemperatureString(getTempMax(), unit);
	}

	public String getZeroLimitString(Context context) {
		return getElevationString(context, getZeroLimit());
	}

	public String getSnowLimitString(Context context) {
		// With no rain forecast the snow limit is hidden whatever its value; rainProbability must
		// be non-null here.
		if (rainProbability.intValue() == 0) {
			return "-";
		} else {
			return getElevationString(context, getSnowLimit());
		}
	}

	public String getFogLimitString(Context context) {
		return getElevationString(context, getFogLimit());
	}

	public void normalize(int freq) {
		// When datetime is set it wins: date becomes midnight of its local day, and period becomes
		// the hour divided by freq, so 14:00 with freq 6 gives 2, AFTERNOON. freq must be
		// non-zero.
		if (datetime != null && !"".equals(datetime)) {
			date = new Date(datetime.getYear(), datetime.getMonth(), datetime.getDate(), 0, 0);
    		period = datetime.getHours() / freq;
    	} else {
    		// Otherwise datetime is rebuilt from date plus period times freq hours, so period 3
    		// with freq 6 gives 18:00 on that day; date and period must then be non-null.
    		datetime = new Date(date.getTime() + (period * freq) * 3600 * 1000);
    	}
	}


	@Override
	public String toString() {
		// Only the non-null values among symbol, datetime and period are listed.
		StringBuilder builder = new StringBuilder();
		builder.append("PeriodForecast [");
		if (symbol != null) {
			builder.append("symbol=");
			builder.append(symbol);
			builder.append(", ");
		}
		if (datetime != null) {
			builder.append("datetime=");
			builder.append(datetime);
			builder.append(", ");
		}
		if (period != null) {
			builder.append("period=");
			builder.append(period);
		}
		builder.append("]");
		return builder.toString();
	}
	
}
