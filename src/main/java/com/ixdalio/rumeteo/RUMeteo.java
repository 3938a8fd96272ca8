/*
 * Configures the shared weather activity for a Russian edition by setting its static fields at
 * class load: placeholder ids, country RU, and Moscow as the default location.
 */
package com.ixdalio.rumeteo;

import com.ixdalio.meteolib.MeteoActivity;

public class RUMeteo extends MeteoActivity {

	static {
		APP_API_ID = "YOUR_APP_API_ID";
		PACKAGE_NAME = "com.ixdalio.rumeteo";

		MOGOADS_URL = "http://ads.example/webapps/webapps_ads.php?prod_id=33&sub_prod=1&plateform=2";

		FLURRY_ID = "YOUR_FLURRY_ID";

		COUNTRY_ISO2 = "RU";

		DEFAULT_LAT = "55.75222";
		DEFAULT_LON = "37.61556";
		DEFAULT_CITY = "Москва";

		P0 = "android-ru-meteo-header-New";
		PAPP = "comidmobilerumeteo";
		PACKAGE_FREE_VERSION = "com.ixdalio.rumeteo";
		PRO_VERSION = false;
	}

}
