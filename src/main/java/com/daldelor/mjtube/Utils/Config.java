package com.daldelor.mjtube.Utils;

import android.graphics.Bitmap;

/**
 * Server addresses and the settings that api.php sends. The addresses point at the app's servers;
 * here that is the stand-in server on this machine. The settings start with values that work before
 * api.php has answered.
 */
public class Config {

    /** The app's backend. Endpoint names are appended to it, so it ends in "/". */
    public static String homeurl = "http://localhost:8642/";
    /** The video data API. */
    public static String videoApi = homeurl + "youtube/v3/";
    /** A video id appended to it makes the link the extractor reads. */
    public static String PLAYVIDEO = "https://www.youtube.com/watch?v=";
    /** Details of the videos whose ids replace "%@". */
    public static String searchDetail = videoApi + "videos?part=snippet,contentDetails,statistics&id=%@";
    /** A search: the query replaces "q=%@" and the page token "Token=%@". */
    public static String search = videoApi + "search?part=snippet&type=video&maxResults=10&pageToken=%@&q=%@";
    /** The most popular videos of a region, one page a token. */
    public static String trending = videoApi + "videos?part=snippet,contentDetails,statistics&chart=mostPopular&maxResults=10&pageToken=%@&regionCode=%@";
    /** Search suggestions for the text appended to it. */
    public static String searchSuggestion = homeurl + "complete/search?client=firefox&ds=yt&q=";
    /** The local broadcast that tells the player screen that playback started or stopped. */
    public static String PLAYEVENTNAME = "com.daldelor.mjtube.PLAYEVENT";
    public static String ShareLink = "https://play.google.com/store/apps/details?id=com.daldelor.mjtube";
    public static String RateAppLink = ShareLink;

    // Settings from api.php.
    public static String IsVerified = "";
    public static String IsAvailableOnStore = "false";
    /** "1" enables the lists and downloads. */
    public static String isDownload = "0";
    public static String Movies = "";
    public static String BollywoddMovies = "";
    public static String WatchVideoMovies = "";
    public static String SearchMovies = "";
    public static String WatchVideoSearch = "";
    public static String BannerID = "";
    public static String ListBannerID = "";
    public static String FullScreenID = "";
    /** Milliseconds between full-screen ads. */
    public static int timer = 120000;

    /** Covers that MusicAdapter compares thumbnails with; loaded by MainActivity. */
    public static Bitmap bitmap;
    public static Bitmap DjJohalBitmap;
}
