/*
 * A callback with one method that reports whether remote config succeeded.
 */
package com.prirovio.alquran.interfaces;

public interface RemoteConfigInterface {
    void onRemoteConfigDone(boolean success);
}
