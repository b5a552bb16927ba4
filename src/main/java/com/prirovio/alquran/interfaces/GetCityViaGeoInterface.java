/*
 * A one-method callback that hands over a city name String.
 */
package com.prirovio.alquran.interfaces;

public interface GetCityViaGeoInterface {
    void onCityViaGeoLoaded(String cityName);
}
