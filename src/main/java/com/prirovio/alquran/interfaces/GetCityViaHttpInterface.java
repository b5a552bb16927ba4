/*
 * A callback with a single method that receives a city name String.
 */
package com.prirovio.alquran.interfaces;

public interface GetCityViaHttpInterface {
    void onCityViaHttpLoaded(String cityName);
}
