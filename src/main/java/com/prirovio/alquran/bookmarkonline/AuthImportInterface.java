/*
 * A callback with one method that receives an ArrayList of strings.
 */
package com.prirovio.alquran.bookmarkonline;

import java.util.ArrayList;

public interface AuthImportInterface {
    void onImportDone(ArrayList<String> result);
}
