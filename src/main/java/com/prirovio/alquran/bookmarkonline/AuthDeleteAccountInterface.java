/*
 * A callback with one method that hands its implementer an Integer code.
 */
package com.prirovio.alquran.bookmarkonline;

public interface AuthDeleteAccountInterface {
    void onDeleteAccountDone(Integer code);
}
