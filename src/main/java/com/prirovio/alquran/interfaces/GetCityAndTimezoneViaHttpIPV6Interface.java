/*
 * A callback with one method that receives a city name as a String.
 */
package com.prirovio.alquran.interfaces;

public interface GetCityAndTimezoneViaHttpIPV6Interface {
    void onCityAndTimezoneViaHttpIPV6Loaded(String cityName);
}
