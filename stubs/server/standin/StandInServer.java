/*
 * Stand-in for the two outside servers that the app calls and that can't be had here: the forecast
 * server (GET /meteo_getNew6) and the geocoding service (GET /maps/api/geocode/xml). One HTTPS server on
 * 127.0.0.1, port 443 (setting standin.port); stubs/hosts points the app's host names at it
 * (-Djdk.net.hosts.file=stubs/hosts). Its certificate, for both host names, is in stubs/standin.p12
 * (password standin), which the tests' JVM also takes as its trust store.
 *
 * Forecast: checks chk = md5(secret + rd + d + m + y), computes five days from the position (gps=LAT,LON)
 * and the date, and answers OK§HASH§PUBID§on|off§DAY$DAY$DAY$DAY$DAY, each day 44 fields joined by '|'.
 * HASH is the hash of the day block: when the request's h equals it, the day block is left out. The pub id
 * and the rating flag are settings (standin.pubid, default 0, no ad; standin.rating, on or off, default off).
 * Geocoding: address=NAME or latlng=LAT,LON, answered as a GeocodeResponse XML from the table of cities in
 * stubs/cities.tsv (by a word of the name; the nearest city within 1,000 km for a position), names in Russian when
 * language=ru and in English otherwise.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	private final String mSecret;
	private final List<String[]> mCities = new ArrayList<String[]>();
	private HttpsServer mServer;
	private volatile String mPubId = System.getProperty("standin.pubid", "0");
	private volatile String mRating = System.getProperty("standin.rating", "off");
	/** When set, the forecast server answers this text instead of a forecast. */
	private volatile String mForecastReply;

	public StandInServer(String secret) throws IOException {
		mSecret = secret;
		for (String line : Files.readAllLines(Paths.get("stubs", "cities.tsv"), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#")) {
				mCities.add(line.split("\t"));
			}
		}
	}

	public void setPubId(String pubId) {
		mPubId = pubId;
	}

	public void setRating(boolean on) {
		mRating = on ? "on" : "off";
	}

	public void setForecastReply(String reply) {
		mForecastReply = reply;
	}

	public StandInServer start() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get("stubs", "standin.p12"))) {
			keys.load(in, "standin".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "standin".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("standin.port", 443)), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		mServer.createContext("/meteo_getNew6", exchange -> reply(exchange, "text/plain", forecast(query(exchange))));
		mServer.createContext("/maps/api/geocode/xml", exchange -> reply(exchange, "application/xml", geocode(query(exchange))));
		mServer.start();
		return this;
	}

	public void stop() {
		mServer.stop(0);
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void reply(HttpExchange exchange, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	String forecast(Map<String, String> q) {
		if (mForecastReply != null) {
			return mForecastReply;
		}
		String expected = md5(mSecret + q.get("rd") + q.get("d") + q.get("m") + q.get("y"));
		if (!expected.equals(q.get("chk")) || q.get("gps") == null) {
			return "ERROR§bad request";
		}
		String[] gps = q.get("gps").split(",");
		double lat = Double.parseDouble(gps[0]);
		double lon = Double.parseDouble(gps[1]);
		LocalDate date = LocalDate.of(Integer.parseInt(q.get("y")), Integer.parseInt(q.get("m")), Integer.parseInt(q.get("d")));
		StringBuilder days = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			days.append(i == 0 ? "" : "$").append(String.join("|", day(lat, lon, date.plusDays(i), i)));
		}
		String hash = md5(days.toString()).substring(0, 12);
		String head = "OK§" + hash + "§" + mPubId + "§" + mRating;
		return hash.equals(q.get("h")) ? head : head + "§" + days;
	}

	/** One day: a temperature from latitude and season, clouds, rain and wind drawn from the position and the date. */
	public static String[] day(double lat, double lon, LocalDate date, int index) {
		Random r = new Random(Math.round(lat * 100) * 100003L + Math.round(lon * 100) * 7919L + date.toEpochDay());
		double season = Math.cos(2 * Math.PI * (date.getDayOfYear() - 196) / 365.25) * Math.signum(lat);
		double mean = 30 - 0.45 * Math.abs(lat) + 0.3 * Math.abs(lat) * season;
		int tempApr = (int) Math.round(mean + r.nextGaussian() * 3);
		int[] temp = { tempApr - 4 - r.nextInt(3), tempApr, tempApr - 2 };
		String[] f = new String[44];
		f[0] = String.format(Locale.ROOT, "%04d%02d%02d", date.getYear(), date.getMonthValue(), date.getDayOfMonth());
		f[1] = String.valueOf(lat);
		f[2] = String.valueOf(lon);
		// per period: morning, afternoon, evening
		int[] code = new int[3], precip = new int[3], wind = new int[3];
		for (int p = 0; p < 3; p++) {
			int clouds = r.nextInt(100);
			precip[p] = clouds > 60 ? clouds - 20 + r.nextInt(21) : clouds / 4;
			wind[p] = 5 + r.nextInt(30);
			code[p] = code(clouds, precip[p], temp[p], p == 0, r);
			int sun = 100 - clouds;
			int zero = Math.max(0, Math.round((temp[p] * 150 + 300) / 100f) * 100);
			String snow = precip[p] >= 50 ? String.valueOf(Math.max(0, zero - 300)) : "none";
			String fog = code[p] == 2 ? String.valueOf(200 + r.nextInt(4) * 100) : "none";
			int dir = r.nextInt(360);
			int gust = wind[p] + 10 + r.nextInt(20);
			int chill = temp[p] - wind[p] / 10;
			int reliability = Math.max(1, 5 - index - r.nextInt(2));
			if (p < 2) {
				f[3 + p] = String.valueOf(code[p]);
				f[5 + p] = String.valueOf(temp[p]);
				f[7 + p] = snow;
				f[9 + p] = String.valueOf(zero);
				f[11 + p] = fog;
				f[13 + p] = String.valueOf(wind[p]);
				f[15 + p] = String.valueOf(dir);
				f[17 + p] = String.valueOf(gust);
				f[19 + p] = String.valueOf(chill);
				f[21 + p] = String.valueOf(sun);
				f[23 + p] = String.valueOf(precip[p]);
				f[25 + p] = String.valueOf(temp[p] - 2);
				f[27 + p] = String.valueOf(temp[p] + 2);
				f[39 + p] = String.valueOf(reliability);
			} else {
				f[29] = String.valueOf(temp[p]);
				f[30] = snow;
				f[31] = String.valueOf(zero);
				f[32] = fog;
				f[33] = String.valueOf(wind[p]);
				f[34] = String.valueOf(dir);
				f[35] = String.valueOf(gust);
				f[36] = String.valueOf(chill);
				f[37] = String.valueOf(temp[p] - 2);
				f[38] = String.valueOf(temp[p] + 2);
				f[41] = String.valueOf(precip[p]);
				f[42] = String.valueOf(code[p]);
				f[43] = String.valueOf(reliability);
			}
		}
		return f;
	}

	/** Condition code 1..56 or 90 from cloud cover, chance of rain and temperature. */
	private static int code(int clouds, int precip, int temp, boolean morning, Random r) {
		if (precip >= 50) {
			int strength = precip < 65 ? 0 : precip < 80 ? 1 : 2;
			if (temp > 18 && r.nextInt(3) == 0) {
				return 46 + strength;
			}
			if (temp <= 0) {
				return 22 + strength;
			}
			return temp <= 2 ? 34 + strength : 10 + strength;
		}
		if (clouds < 20) {
			return 1;
		}
		if (clouds < 35) {
			return r.nextBoolean() ? 55 : 90;
		}
		if (clouds < 50) {
			return morning && temp < 8 ? 2 : 3;
		}
		return clouds < 60 ? 4 : 5;
	}

	String geocode(Map<String, String> q) {
		boolean ru = "ru".equals(q.get("language"));
		List<String[]> found = new ArrayList<String[]>();
		if (q.get("latlng") != null) {
			String[] pos = q.get("latlng").split(",");
			double lat = Math.toRadians(Double.parseDouble(pos[0])), lon = Math.toRadians(Double.parseDouble(pos[1]));
			String[] nearest = null;
			double best = 1000; // km: farther than this from every city, there is no locality
			for (String[] city : mCities) {
				double cityLat = Math.toRadians(Double.parseDouble(city[6]));
				double cosAngle = Math.sin(lat) * Math.sin(cityLat)
						+ Math.cos(lat) * Math.cos(cityLat) * Math.cos(Math.toRadians(Double.parseDouble(city[7])) - lon);
				double km = 6371 * Math.acos(Math.min(1, cosAngle));
				if (km <= best) {
					best = km;
					nearest = city;
				}
			}
			if (nearest != null) {
				found.add(nearest);
			}
		} else if (q.get("address") != null) {
			String[] words = q.get("address").toLowerCase(Locale.ROOT).split("[ ,-]+");
			for (String[] city : mCities) {
				if (matches(words, city[0]) || matches(words, city[1])) {
					found.add(city);
				}
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse>\n");
		xml.append(" <status>").append(found.isEmpty() ? "ZERO_RESULTS" : "OK").append("</status>\n");
		for (String[] city : found) {
			int l = ru ? 1 : 0;
			xml.append(" <result>\n  <type>locality</type>\n");
			component(xml, city[l], city[l], "locality");
			component(xml, city[2 + l], city[2 + l], "administrative_area_level_2");
			component(xml, city[4 + l], city[4 + l], "administrative_area_level_1");
			component(xml, ru ? "Россия" : "Russia", "RU", "country");
			xml.append("  <geometry><location><lat>").append(city[6]).append("</lat><lng>").append(city[7])
					.append("</lng></location></geometry>\n </result>\n");
		}
		return xml.append("</GeocodeResponse>\n").toString();
	}

	private static boolean matches(String[] words, String name) {
		for (String part : name.toLowerCase(Locale.ROOT).split("[ -]")) {
			for (String word : words) {
				if (word.length() >= 3 && word.equals(part)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void component(StringBuilder xml, String longName, String shortName, String type) {
		xml.append("  <address_component><long_name>").append(longName).append("</long_name><short_name>").append(shortName)
				.append("</short_name><type>").append(type).append("</type><type>political</type></address_component>\n");
	}
}
