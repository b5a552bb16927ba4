/*
 * Pairs a text index with the code point read there; both fields are final.
 */
package com.prirovio.alquran.tajweed.util;

public class CharacterInfo {
    public final int position;
    public final int codePoint;

    CharacterInfo(int position, int codePoint) {
        this.position = position;
        this.codePoint = codePoint;
    }
}
