/*
 * Builds the remote endpoint strings the app calls: fixed hosts for data, backup and help, and API
 * paths derived from one base URL. The bookmark constants are static final fields set when the
 * class initializes. Each comes from getBookmarkUrl, which appends its own path segment to
 * getApiBaseUrl, so every constant is the base, then the bookmark path, then an action name.
 */
package com.prirovio.alquran.configs;

public class MyConfigRemote {

    public static String getApiBaseUrl() {
        return "https://api.app.example/";
    }


    //!!!!!! remote data
    public static String getDataSgUrl() {
        return "https://datasg.app.example/quranmurottal";
    }
    public static String getDataUrl() {
        return "https://data.app.example/quranmurottal";
    }
    public static String getBackupUrl() {
        return "https://databackup.app.example/quranmurottal";
    }





    //!!!!!! Bookmark
    //-------- login
    public static final String loginUrl = getBookmarkUrl() + "login";

    //-------- export
    public static final String exportUrl = getBookmarkUrl() + "export";

    //-------- import
    public static final String importUrl = getBookmarkUrl() + "import";

    //-------- renamefolder
    public static final String renameFolderUrl = getBookmarkUrl() + "renamefolder";

    //-------- deletefolder
    public static final String deleteFolderUrl = getBookmarkUrl() + "deletefolder";

    //-------- deleteitem
    public static final String deleteItemUrl = getBookmarkUrl() + "deleteitem";

    //-------- deleteaccount
    public static final String deleteAccountUrl = getBookmarkUrl() + "deleteaccount";



    /**
     * Ends in a slash so each bookmark constant can append its action name directly, e.g. the base
     * plus "login".
     */
    private static String getBookmarkUrl() {
        return getApiBaseUrl() + "bookmark-lastread/android/";
    }





    //!!!!! Remote Quran
    public static String getRemoteQuranUrl() {
        // Unlike the bookmark path, this one has no trailing slash.
        return getApiBaseUrl() + "remotequran/android";
    }




    //!!!!! help
    public static String getAlarmHelpUrl() {
        return "https://help.app.example/alarm/en";
    }


}
