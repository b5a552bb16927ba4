/*
 * A callback with one method that passes an Integer code to its implementer.
 */
package com.prirovio.alquran.bookmarkonline;

public interface AuthDeleteFolderInterface {
    void onDeleteFolderDone(Integer code);
}
