/*
 * Holds the metadata of a radar video, answers the Video accessors, and converts itself to and
 * from JSON. getJson writes the map, type, region, title, size, format, date and thumbnail fields
 * into an org.json object. fromJson and fromJsonReader read the same keys back with a Gson
 * streaming reader into a new instance through the setters. Both directions use the pattern
 * yyyy-MM-dd HH:mm:ss in the US locale, so a date written by getJson parses back in
 * fromJsonReader. The movie URL, video type and radar are not part of the JSON and come only from
 * setMovie, setRadar or the constructor.
 */
package com.ixdalio.meteocommon.model;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RadarVideo extends Video {
    private String mapid;
    private String type;
    private String typeName;
    private String region;
    private String title;
    private int width;
    private int height;
    private int videoType;
    private String format;
    private String movieUrl;
    private Date date;
    private String thumbnail;
    private String thumbnailFile;
    /**
     * Radar this video belongs to. It is null after the no-argument constructor or fromJsonReader
     * until setRadar is called.
     */
    private Radar radar = null;

    public RadarVideo() {
        radar = null;
        movieUrl = null;
    }

    /**
     * Links the video to its radar up front; every other field keeps its default until the setters
     * run.
     */
    public RadarVideo(Radar radar) {
        movieUrl = null;
        this.radar = radar;
    }

    public void setRadar(Radar r) {
        radar = r;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    @Override
    public String getThumbnailFile() {
        return thumbnailFile;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getVideoType() {
        return videoType;
    }

    @Override
    public String getMovie() {
        return movieUrl;
    }

    public void setMovie(String movie) {
        movieUrl = movie;
    }

    @Override
    public Radar getRadar() {
        return radar;
    }

    /**
     * Radar videos carry no still image, so this returns null and the thumbnail fields hold the
     * preview instead.
     */
    @Override
    public String getImage() {
        return null;
    }

    /**
     * Get json representation of video
     */
    public JSONObject getJson() throws JSONException {
        // SimpleDateFormat keeps mutable parse state, so each call builds its own formatter rather
        // than sharing one.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        JSONObject objVid = new JSONObject();
        // JSONObject.put drops a key whose value is null, so an unset string field is absent from
        // the output rather than written as JSON null.
        objVid.put("mapid", mapid);
        objVid.put("type", type);
        objVid.put("typeName", typeName);
        objVid.put("region", region);
        objVid.put("title", title);
        objVid.put("width", width);
        objVid.put("height", height);
        objVid.put("format", format);
        // Formatting a null date would throw, so the key is skipped; on reading, a missing date
        // key leaves the date null.
        if (date != null) {
            objVid.put("date", sdf.format(date));
        }
        objVid.put("thumbnail", thumbnail);
        objVid.put("thumbnailFile", thumbnailFile);

        return objVid;
    }

    /**
     * Get video from json
     */
    public static RadarVideo fromJson(String jsonSubscriptions) throws IOException, ParseException {
        // The string must hold a single JSON object starting with '{', or beginObject in
        // fromJsonReader fails.
        JsonReader reader = new JsonReader(new StringReader(jsonSubscriptions));
        return fromJsonReader(reader);
    }

    /**
     * Get video from json
     */
    public static RadarVideo fromJsonReader(JsonReader reader) throws IOException, ParseException {
        // Consumes the opening brace, so the reader must sit on an object; this lets a caller
        // parse one element of a larger stream, leaving the reader just past the closing brace.
        reader.beginObject();
        RadarVideo v = new RadarVideo();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        while (reader.hasNext()) {
            String objectName = reader.nextName();

            // Keys may arrive in any order. Each known key is read with the type its setter takes,
            // so a non-numeric width or height makes nextInt throw, and a JSON null for a string
            // key makes nextString throw.
            if (objectName.equals("mapid")) {
                v.setMapid(reader.nextString());
            } else if (objectName.equals("type")) {
                v.setType(reader.nextString());
            } else if (objectName.equals("typeName")) {
                v.setTypeName(reader.nextString());
            } else if (objectName.equals("region")) {
                v.setRegion(reader.nextString());
            } else if (objectName.equals("title")) {
                v.setTitle(reader.nextString());
            } else if (objectName.equals("width")) {
                v.setWidth(reader.nextInt());
            } else if (objectName.equals("height")) {
                v.setHeight(reader.nextInt());
            } else if (objectName.equals("thumbnail")) {
                v.setTumbnail(reader.nextString());
            } else if (objectName.equals("thumbnailFile")) {
                v.setThumbnailFile(reader.nextString());
            } else if (objectName.equals("format")) {
                v.setFormat(reader.nextString());
            } else if (objectName.equals("date")) {
                // Text that does not match yyyy-MM-dd HH:mm:ss throws ParseException out of this
                // method, so one bad date fails the whole object.
                v.setDate(sdf.parse(reader.nextString()));
            } else {
                // Unknown keys are skipped together with their whole value, nested objects
                // included, so extra fields do not break parsing.
                reader.skipValue();
            }
        }
        reader.endObject();
        return v;
    }

    public void setThumbnailFile(String thumbnailFile) {
        this.thumbnailFile = thumbnailFile;
    }

    /**
     * Sets the value stored under the thumbnail key; fromJsonReader calls it for that key.
     */
    public void setTumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMapid(String mapid) {
        this.mapid = mapid;
    }

    public String getMapid() {
        return mapid;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }

    @Override
    public String toString() {
        // Leaves out typeName, region, size and radar, but includes movieUrl and videoType, which
        // getJson does not write.
        return "RadarVideo [mapid=" + mapid + ", title=" + title + ", type="
                + type + ", videoType=" + videoType + ", format=" + format
                + ", movieUrl=" + movieUrl + ", date=" + date + ", thumbnail="
                + thumbnail + ", thumbnailFile=" + thumbnailFile + "]";
    }
}
