/*
 * A callback with one method that receives an int status.
 */
package com.prirovio.alquran.interfaces;

public interface CheckServerInterface {
    void onCheckServerIsDone(int status);
}
