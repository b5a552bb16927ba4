/*
 * A callback with a single method that receives an Integer result code.
 */
package com.prirovio.alquran.bookmarkonline;

public interface AuthDeleteItemInterface {
    void onDeleteItemDone(Integer code);
}
