/*
 * A callback with a single method that hands over an ArrayList of strings.
 */
package com.prirovio.alquran.bookmarkonline;

import java.util.ArrayList;

public interface AuthRenameFolderInterface {
    void onRenameFolderDone(ArrayList<String> result);
}
