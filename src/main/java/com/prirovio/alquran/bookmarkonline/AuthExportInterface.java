/*
 * A one-method callback that hands an Integer code to whoever implements it.
 */
package com.prirovio.alquran.bookmarkonline;

public interface AuthExportInterface {
    void onExportDone(Integer code);
}
