/*
 * Static helpers for the app: free-space queries through StatFs, recursive folder sizing,
 * zero-padded number and zip names, text rewriting for region labels and tokenized API URLs, and
 * whitespace cleanup and word splitting. Every method is static and keeps no state, so they can be
 * called independently in any order.
 */
package com.prirovio.alquran.utils;

import android.os.StatFs;

import java.io.File;
import java.util.Locale;

public class AndiUtil {
    //Get available storage memory in megabytes
    public static int getAvailableMb(String path) {
        int availableMb = 0;
        if (new File(path).exists()) {
            StatFs fs = new StatFs(path);
            // Division is on longs, so partial megabytes are dropped: 3,500,000,000 bytes gives
            // 3337, and a missing path stays 0.
            availableMb = Math.round((fs.getAvailableBlocksLong() * fs.getBlockSizeLong()) / (1024 * 1024));
        }
        return availableMb;
    }

    //Pad number with leading zeros to three digits
    public static String formatThreeDigits(int n) {
        // %03d sets a minimum width, so 7 gives "007" while 1234 stays "1234"; Locale.ENGLISH
        // keeps the digits ASCII.
        return String.format(Locale.ENGLISH, "%03d", n);
    }

    //Make valid zip file name
    public static String threeDigitZipName(int n) {
        return (String.format(Locale.ENGLISH, "%03d", n) + ".zip");
    }

    //Shorten region name
    public static String shortenRegionName(String region) {
        // Order matters: "Kota Administrasi " must go before "Kota ", or "Kota Administrasi X"
        // would become "Administrasi X". Each replace hits the phrase anywhere, e.g. "Kabupaten
        // Bogor" becomes "Kab. Bogor".
        return region.replace("Kota Administrasi ", "")
                .replace("Daerah Khusus Ibukota ", "DKI ")
                .replace("Daerah Istimewa ", "DI ")
                .replace("Kelurahan ", "")
                .replace("Kecamatan ", "")
                .replace("Kabupaten ", "Kab. ")
                .replace("Kota ", "")
                .replace("Provinsi ", "")
                .replace("Province ", "")
                .replace("Wilayah ", "");
    }

    //Undo modified URL
    public static String restoreApiUrls(String url) {
        // Each token ending in "!" is swapped literally for a fixed fragment, so "tppas!" at the
        // start becomes the https scheme; text without tokens passes through unchanged.
        return url.replace("tppas!", "https://")
                .replace("rospen!", "api-bdc.io")
                .replace("jspan!", "api-bdc.net")
                .replace("rgwt!", "reverse-geocode-with-timezone")
                .replace("rgc!", "reverse-geocode-client")
                .replace("lltyLang!", "localityLanguage")
                .replace("ltd!", "latitude")
                .replace("lngt!", "longitude")
                .replace("knc!", "key");
    }

    //Get available storage memory in megabytes
    public static int getFreeMb(String path) {
        int freeMb = 0;
        if (new File(path).exists()) {
            StatFs st = new StatFs(path);
            freeMb = Math.round((st.getAvailableBlocksLong() * st.getBlockSizeLong()) / (1024 * 1024));
        }
        return freeMb;
    }

    //Get directory size
    public static long getDirectorySizeKb(File dir) {
        try {
            if (dir == null || !dir.exists()) return 0;
            File[] files = dir.listFiles();
            if (files == null || files.length <= 0) return 0;
            long size = 0;
            for (File file : files) {
                if (file.isDirectory()) {
                    // The subdirectory's size comes back in KB; the sum is in bytes.
                    size += getDirectorySizeKb(file) * 1024;
                } else {
                    size += file.length();
                }
            }
            // Integer division floors to whole KB at every level: a folder holding one 1500-byte
            // file reports 1, and its parent counts that 1 as 1024 bytes.
            return Math.round(size / 1024);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String[] splitWords(String words) {
        if (words.trim().equals("")) return new String[0];
        // Trimming first prevents a leading empty element, so "  a  b " gives ["a", "b"].
        return words.trim().split("\\s+");
    }

    public static String normalizeSpaces(String subString) {
        //replace different types of line space characters
        subString = subString.replaceAll("\\n", " ");
        subString = subString.replaceAll("\n", " ");
        // \s turns every whitespace character, newlines and carriage returns included, into a
        // plain space.
        subString = subString.replaceAll("\\s", " ");
        subString = subString.replaceAll("\\r", " ");
        subString = subString.replaceAll("\r", " ");
        subString = subString.replaceAll("\\s+", " ");
        // A character outside the range from space to U+2122, such as a control character or a
        // higher symbol, is replaced together with the whitespace on one side of it by a single
        // space.
        subString = subString.replaceAll("([^ -\\x{2122}]\\s+|\\s*[^ -\\x{2122}])", " ");
        subString = subString.replace("\\", "");
        subString = subString.replaceAll("[\\s\n]+", " ");
        subString = subString.trim();
        return subString;
    }
}
