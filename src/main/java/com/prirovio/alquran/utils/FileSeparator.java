/*
 * Extracts the text between the last start delimiter and the last end delimiter of a path, such as
 * a file's base name.
 */
package com.prirovio.alquran.utils;

public class FileSeparator {
    private String path;
    private char startDelimiter;
    private char endDelimiter;

    public FileSeparator(String path, char startDel, char endDel) {
        this.path = path;
        startDelimiter = startDel;
        endDelimiter = endDel;
    }

    public String extractBetweenDelimiters() {
        int fileExtIndex = path.lastIndexOf(endDelimiter);
        int slashIndex = path.lastIndexOf(startDelimiter);
        // With '/' and '.', "/a/b/001.mp3" gives "001"; with no start delimiter the result starts
        // at index 0.
        return path.substring(slashIndex + 1, fileExtIndex);
    }
}
