/*
 * A one-method callback that passes its implementer an Integer result code.
 */
package com.prirovio.alquran.bookmarkonline;

public interface AuthLoginInterface {
    void onLoginDone(Integer code);
}
