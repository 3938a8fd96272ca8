/*
 * Holds one place: city, optional administrative area, country name and ISO code, and float
 * coordinates. It is built from an Android geocoder Address or from the '#'-separated text that
 * getAddressToSave produces, and getAddressForList gives the display form "City (Area)". The saved
 * text keeps only coordinates, city and list text, so after restoring, the country name stays null
 * and the ISO code is the default.
 */
package com.ixdalio.meteolib;

import android.location.Address;

public class MeteoAddress {
    /**
     * Empty string means no area, and getAddressForList then appends nothing.
     */
    private String mAdministrativeAddress = "";
    private String mCity;
    private String mCountryName;
    private String mCountryISO2 = MeteoActivity.COUNTRY_ISO2;
    private float mLatitude;
    private float mLongitude;

    public MeteoAddress(){

    }
    public MeteoAddress(Address geocoderAddress){
        // City comes from the second-to-last address line (clamped to index 0 when there is only
        // one line), country from the last line.
        mCity = AddressProvider.getCityNameFromAddressLine(geocoderAddress.getAddressLine(Math.max(0, geocoderAddress.getMaxAddressLineIndex() - 1)));
        mCountryName = geocoderAddress.getAddressLine(geocoderAddress.getMaxAddressLineIndex()) ;
        mLatitude = (float) geocoderAddress.getLatitude();
        mLongitude = (float) geocoderAddress.getLongitude();
        // The area is kept only when it differs from the city, so "Paris" with area "Paris" lists
        // as just "Paris".
        if (geocoderAddress.getAdminArea() != null && ! mCity.equals(geocoderAddress.getAdminArea())) {
            mAdministrativeAddress = geocoderAddress.getAdminArea();
        }
    }
    /**
     * Expects at least four '#'-separated fields: latitude, longitude, city, list text. The area
     * is whatever lies between the first "(" and the last character, so "1.5#2.5#Lyon#Lyon
     * (Rhône)" gives area "Rhône".
     */
    public MeteoAddress(String savedAddress){
        String[] vals = savedAddress.split("#");
        mLatitude = Float.parseFloat(vals[0]);
        mLongitude = Float.parseFloat(vals[1]);
        mCity = vals[2];
        int index = vals[3].indexOf("(");
        if (index > -1){
            mAdministrativeAddress = vals[3].substring(index + 1, vals[3].length() - 1);
        }
    }

    /**
     * Round-trips with the string constructor only while city and area contain no '#' and the city
     * contains no '('.
     */
    public String getAddressToSave(){
        return mLatitude + "#" + mLongitude + "#" + mCity + "#" + getAddressForList();
    }

    public String getAddressForList(){
        String address = mCity;
        if (! "".equals(mAdministrativeAddress)){
            address += " (" + mAdministrativeAddress +")";
        }
        return address;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append(getAddressToSave()).append("/")
                .append(mCountryName).append(" (")
                .append(mCountryISO2).append(")");
        return str.toString();
    }

    public float getLatitude() {
        return mLatitude;
    }

    public void setLatitude(float latitude) {
        this.mLatitude = latitude;
    }

    public float getLongitude() {
        return mLongitude;
    }

    public void setLongitude(float longitude) {
        this.mLongitude = longitude;
    }

    public String getAdministrativeAddress() {
        return mAdministrativeAddress;
    }

    public void setAdministrativeAddress(String administrativeAddress) {
        this.mAdministrativeAddress = administrativeAddress;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        this.mCity = city;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public void setCountryName(String countryName) {
        this.mCountryName = countryName;
    }

    public String getCountryISO2() {
        return mCountryISO2;
    }

    public void setCountryISO2(String countryISO2) {
        this.mCountryISO2 = countryISO2;
    }
}
