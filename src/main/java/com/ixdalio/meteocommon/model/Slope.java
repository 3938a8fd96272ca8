/*
 * Holds a ski region's winter report (lift and toboggan counts, run and snow conditions,
 * cross-country tracks, snow depths, last update and last snowfall) and converts it from and to
 * org.json objects with snake_case keys. fromJSON reads most keys through helpers that turn the
 * placeholders "-" and "" into null and counts into Integer. It parses the two dates with separate
 * patterns, and getJSON writes the same keys and patterns back. The open-count getters and status
 * checks read the stored condition strings, so a run or region marked closed reports zero open
 * whatever count was stored.
 */
package com.ixdalio.meteocommon.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Slope {

    private static final boolean LOG = false;

    /**
     * 3600 × 1000 = 3,600,000 milliseconds, one hour.
     */
    public static final long EXPIRATION_MILLISEC = 3600 * 1000; // 1 hour

    /**
     * Counts are boxed so that null can mean the source gave no value, as distinct from a real 0.
     */
    private Integer tobogganRunsTotal;
    private Integer tobogganRunsOpen;
    private String tobogganRunCondition;
    private Integer skiInstallationsTotal;
    private Integer skiInstallationsOpen;
    private String skiRunCondition;
    private String skiSnowCondition;
    private String crosscountrySnowCondition;
    private Integer crosscountryPreparedTracks;
    private String regionName;
    private String infoSource;
    private String infoTelephone;
    private String regionStatus;
    private Integer skiSnowdepthTop;
    private Integer skiSnowdepthValley;
    private Date infoLastUpdate;
    private Date infoLastSnowfall;

    /**
     * optString gives an empty string for a missing key, so missing, empty and "-" all end up null
     * here; any other text, including whitespace, is returned as is.
     */
    private static String getStringOrNull(JSONObject json, String name) {
        String value = json.optString(name);
        if ("-".equals(value) || "".equals(value))
            return null;
        return value;
    }

    /**
     * Builds on getStringOrNull, so "-" or a missing key gives null and "12" gives 12. Text such
     * as "n/a" makes parseInt throw NumberFormatException, which propagates out of fromJSON
     * because only JSONException is caught there.
     */
    private static Integer getIntegerOrNull(JSONObject json, String name) {
        String tmp = getStringOrNull(json, name);
        if (tmp == null) {
            return null;
        }
        return Integer.parseInt(tmp);
    }

    /**
     * Two formatters because the last update carries a time of day and the last snowfall only a
     * date.
     */
    public static Slope fromJSON(JSONObject json) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        try {
            Slope slope = new Slope();
            slope.tobogganRunCondition = getStringOrNull(json, "toboggan_run_condition");
            slope.skiInstallationsTotal = getIntegerOrNull(json, "ski_installations_total");
            slope.skiRunCondition = getStringOrNull(json, "ski_run_condition");
            // Checked through getStringOrNull first so that "-" or an empty value is skipped
            // before getString. A value that does not match yyyy-MM-dd HH:mm:ss is dropped without
            // notice and the field stays null.
            if (getStringOrNull(json, "info_last_update") != null) {
                try {
                    slope.infoLastUpdate = format.parse(json.getString("info_last_update"));
                } catch (ParseException e) {
                }
            }
            slope.skiSnowCondition = getStringOrNull(json, "ski_snow_condition");
            slope.crosscountrySnowCondition = getStringOrNull(json, "crosscountry_snow_condition");
            slope.tobogganRunsTotal = getIntegerOrNull(json, "toboggan_runs_total");
            slope.tobogganRunsOpen = getIntegerOrNull(json, "toboggan_runs_open");
            // info_source and region_name use optString directly, so a missing key becomes an
            // empty string rather than null, and "-" is kept as text.
            slope.infoSource = json.optString("info_source");
            slope.skiInstallationsOpen = getIntegerOrNull(json, "ski_installations_open");
            slope.crosscountryPreparedTracks = getIntegerOrNull(json, "crosscountry_prepared_tracks");
            slope.regionName = json.optString("region_name");
            slope.infoTelephone = getStringOrNull(json, "info_telefon");
            slope.regionStatus = getStringOrNull(json, "region_status");
            slope.skiSnowdepthTop = getIntegerOrNull(json, "ski_snowdepth_top");
            slope.skiSnowdepthValley = getIntegerOrNull(json, "ski_snowdepth_valley");
            String lastSnowfallDateString = getStringOrNull(json, "info_last_snowfall");
            if (lastSnowfallDateString != null) {
                try {
                    // parse reads only as much text as the pattern needs, so trailing text after
                    // the date is ignored. A value that is not a date prints a stack trace and
                    // leaves the field null.
                    slope.infoLastSnowfall = format2.parse(lastSnowfallDateString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            return slope;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * @return Slope json
     * @throws JSONException
     */
    public JSONObject getJSON() throws JSONException {
        // Null fields are dropped by put, so an absent value stays absent on the next fromJSON.
        // Empty strings kept from info_source or region_name are written back as empty strings.
        JSONObject json = new JSONObject();

        json.put("toboggan_run_condition", tobogganRunCondition);
        json.put("ski_installations_total", skiInstallationsTotal);
        json.put("ski_run_condition", skiRunCondition);
        // Dates are written with the same patterns fromJSON reads, so a round trip keeps the
        // update to the second and the snowfall to the day.
        if (infoLastUpdate != null)
            json.put("info_last_update", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(infoLastUpdate));
        json.put("ski_snow_condition", skiSnowCondition);
        json.put("crosscountry_snow_condition", crosscountrySnowCondition);
        json.put("toboggan_runs_total", tobogganRunsTotal);
        json.put("toboggan_runs_open", tobogganRunsOpen);
        json.put("info_source", infoSource);
        json.put("ski_installations_open", skiInstallationsOpen);
        json.put("crosscountry_prepared_tracks", crosscountryPreparedTracks);
        json.put("region_name", regionName);
        json.put("info_telefon", infoTelephone);
        json.put("region_status", regionStatus);
        json.put("ski_snowdepth_top", skiSnowdepthTop);
        json.put("ski_snowdepth_valley", skiSnowdepthValley);
        if (infoLastSnowfall != null)
            json.put("info_last_snowfall", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(infoLastSnowfall));

        return json;
    }


    public String getRegionName() {
        return regionName;
    }

    public Integer getTobogganRunsTotal() {
        return tobogganRunsTotal;
    }

    public Integer getCrosscountryPreparedTracks() {
        return crosscountryPreparedTracks;
    }

    public Integer getSkiInstallationsTotal() {
        return skiInstallationsTotal;
    }

    /**
     * A closed toboggan condition or a closed region overrides the stored count: regionStatus
     * "closed" with tobogganRunsOpen 4 returns 0. Otherwise the stored value is returned, which
     * may be null.
     */
    public Integer getTobogganRunsOpen() {
        if ("closed".equals(tobogganRunCondition) || "closed".equals(regionStatus))
            return 0;
        else
            return tobogganRunsOpen;
    }

    /**
     * Same rule for lifts: a closed ski run condition or a closed region gives 0, otherwise the
     * stored count or null.
     */
    public Integer getSkiInstallationsOpen() {
        if ("closed".equals(skiRunCondition) || "closed".equals(regionStatus))
            return 0;
        else
            return skiInstallationsOpen;
    }

    /**
     * Only the exact text "open" counts as opened; null, "closed" and any other status give false.
     */
    public boolean isRegionStatusOpened() {
        if (regionStatus == null)
            return false;
        if (regionStatus.equals("open"))
            return true;
        if (regionStatus.equals("closed"))
            return false;
        return false;
    }

    public boolean isCrossCountryClosed() {
        return crosscountrySnowCondition != null && crosscountrySnowCondition.equals("closed");
    }

    public boolean isCrossCountryGood() {
        // Any condition containing the lower-case word "good" passes, so longer phrases built on
        // it count too.
        return crosscountrySnowCondition != null && crosscountrySnowCondition.contains("good");
    }

    @Override
    public String toString() {
        // Lists only the non-null region name, lift counts and update date; the date comes last,
        // so it has no trailing separator.
        StringBuilder sb = new StringBuilder();
        sb.append("Slope [");
        if (regionName != null) {
            sb.append("regionName=").append(regionName).append(", ");
        }
        if (skiInstallationsTotal != null) {
            sb.append("skiInstallationsTotal=").append(skiInstallationsTotal).append(", ");
        }
        if (skiInstallationsOpen != null) {
            sb.append("skiInstallationsOpen=").append(skiInstallationsOpen).append(", ");
        }
        if (infoLastUpdate != null) {
            sb.append("infoLastUpdate=").append(infoLastUpdate);
        }
        sb.append("]");
        return sb.toString();
    }

}
